/*
 * Shows a fixed radio playlist as a list with play, pause and stop controls and drives playback
 * through a bound AudioService. The playlist is either built straight from resource arrays or
 * requested from Radio192385_PlaylistManager, which answers by local broadcast; the result is
 * handed to the service and to the list adapter. Commands go to the service as intents, and state,
 * position, title and error broadcasts come back to update the controls. A long press opens
 * per-track actions: track info through two managed dialogs, downloads, and setting a track as
 * ringtone, notification or alarm after the needed permissions. onStart binds and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them.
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

/**
 * Acts as its own click listener for the control buttons and as the row-click and context-menu
 * listener passed to each AudioListAdapter it creates.
 */
public class Radio192385 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean startupFlag = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; it is only consulted
	 * through isParentReachable with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;
	/**
	 * trackInfoScrollY and the trackInfo strings hold what dialog 2 displays. They are written
	 * before showDialog(2), copied into the views by onPrepareDialog, saved in onSaveInstanceState
	 * and read back in onCreate, so an open info dialog comes back with the same text and scroll
	 * offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils.getStationId, and both share
	 * paths use it to name the app when there is no track text.
	 */
	int defaultTitleRes = -1;
	/**
	 * Compared with a live stream's uri when dialog 3 prepares: an equal uri skips the remote
	 * lookup and shows empty stream info. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose info is being fetched for dialog 3. It is set before showDialog(3) and cleared
	 * when the lookup ends, fails or is cancelled; a non-null value at save time makes onCreate
	 * request the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager expands; only
	 * then is the playlist saved in onStop and rechecked in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; both of its dismiss paths reset it, and onSaveInstanceState
	 * only reads the scroll offset while it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private AdLoader activeTask;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Holds the sound type 1, 2 or 3 (ringtone, notification, alarm, matching the context-menu
	 * groups) while a permission request is pending; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite its name this holds the list position of the track waiting to become a sound; -1
	 * means nothing is pending. Both fields are cleared together on every path that ends a
	 * request.
	 */
	private int pendingSoundType = -1;

	/**
	 * Created on first use and then reused, so each showToast call only swaps the text of one
	 * Toast.
	 */
	private Toast toast = null;

	/**
	 * White with alpha 0xDF; applyThemeColors overwrites both colors from the toolbar theme or the
	 * swatch.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected; bindPending marks a bindService call not yet
	 * undone. onStart checks both so it never binds twice, and onStop unbinds when either is set,
	 * because the connection is registered even before it connects.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * All of these start false; while false, the matching context-menu entry is not added, its
	 * handler does nothing, and the share action is removed from the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareActionAllowed = false;

	/**
	 * autoPlayOnStart is set only on a fresh launch not coming from the notification;
	 * autoPlayTrack comes from the "AutoPlayTrack" intent extra, -1 meaning none. Both are
	 * consumed by whichever of refreshPlaylistView and onServiceConnected first finds playlist and
	 * service both present.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * The display rotation at creation time, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it is started when
	 * playback pauses and stopped, with the view made visible again, on playing, stopped,
	 * preparing and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192385_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the share text for one item. A title gets its non-empty album, artist and year in
	 * parentheses in that order: title "Song", album "Best", year "1999" gives "Song (Best,
	 * 1999)". Remote items then get a space and their uri. With no title the uri alone is used.
	 * The result is always wrapped in the listening_to string, so a null item still yields that
	 * string with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String metadata = title + " (";
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasArtist) {
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}
					title = metadata + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the type and position, then needs WRITE_EXTERNAL_STORAGE. When it is missing, the
	 * system request is made either after an explanation dialog or straight away, and
	 * onRequestPermissionsResult finishes the job; when it is granted, the sound is applied now
	 * and the pending values are cleared.
	 */
	private void setSelectedAsSound(int soundType, int position) {
		permissionRequestCode = soundType;
		pendingSoundType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The dialog's positive button makes the request with the stored type as request
				// code; cancel, dismiss or any other button drops the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio192385.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingSoundType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingSoundType = -1;
							}
						}
				);
			} else {
				// The request code is the sound type itself, so onRequestPermissionsResult can
				// pick the ringtone type from its case 1, 2 or 3 and the position from
				// pendingSoundType.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Permission has already been granted
			switch (soundType) {
				case 1:
					applySoundToItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applySoundToItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applySoundToItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver
	 * expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.action.LOAD", null,
				this, Radio192385_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192385_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private boolean isDifferentFromLast(String message) {
		// A null message always counts as not different, so a stream without a uri never starts a
		// remote lookup.
		return message != null && !message.equals(lastBadHtml);
	}

	/**
	 * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
	 * to cancel and no item waits for its info.
	 */
	static void clearTrackInfoState(Radio192385 activity) {
		activity.trackInfoTask = null;
		activity.pendingItem = null;
	}

	/**
	 * A new track's info is shown from the top.
	 */
	static void prepareTrackInfoDialog(Radio192385 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
	 * trackInfo fields each time it is shown.
	 */
	static void refreshTrackInfo(Radio192385 activity) {
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks the file at
	 * the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on older versions the check always passes.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, as on devices
	 * without telephony, makes it false, which hides and blocks the ringtone action.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Ends a live-stream lookup with its result. The fields are cleared at once so a later cancel
	 * finds no task, and the dialog work is posted to the handler so it runs on the thread that
	 * owns it.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String description = "";
					// StreamInfo.empty() is compared by reference and treated like null: only the
					// item title is shown and the stream section stays empty, which hides it in
					// onPrepareDialog.
					if (info != null && info != StreamInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						// With a song title the heading is the item title, a blank line, then the
						// song: "Jazz FM" and "Blue Train" give "Jazz FM\n\nBlue Train".
						String information = info.getSongTitle().length() != 0 ? item.title +
								lineSep + lineSep + info.getSongTitle() : item.title;
						trackInfoTitle = information;
						// Any non-zero status counts as online.
						boolean online = info.status != 0;
						description = getString(
								online ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					// Stream lookups carry no artist, album or year, so those are blanked to keep
					// dialog 2 from showing values left over from an earlier file lookup.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog is removed first, then showDialog(2) makes
					// onPrepareDialog copy these fields into the views.
					showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Keeps the activity's playlist, the service's playlist and the stored preference in step;
	 * getPlaylistMode reads the stored "PLAYLIST_MODE" name back, so the choice outlives the
	 * activity. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, the local playlist directly, and the name is
	 * stored under "REPEAT_MODE"; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps, which give no button.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A playing state only counts when the service holds this activity's playlist, so another
	 * list's playback leaves the play button showing. Exactly one of play and pause is visible;
	 * buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();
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

	/**
	 * Hands a newly loaded playlist to the service without losing its place. If the service's list
	 * does not match the old one but is the same playlist, the service's current track is found in
	 * the new list and made current; if it is a different playlist, nothing is handed over.
	 * Otherwise the service's state is copied in and the new list replaces the service's.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it still points at the item the
					// service is playing. For example, if index 4 now holds another item, the
					// playing item is searched by identity, then by uri, and -1 is kept when
					// neither finds it.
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
					// An index that is -1 or out of range leaves the new playlist's current track
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the live state so the list rows can show which track plays.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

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

	/**
	 * A color of -1 takes the text color from the toolbar theme's primary color; any other value
	 * is used as given. The accent color is then taken from the theme's secondary color with the
	 * text color passed along, and the text color tints the play, pause and stop icons and colors
	 * the title and time text.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context toolbarTheme = ThemeUtils.getThemedContext(this, themeResId);
				// This local shadows the field, so only toolbarTextColor changes here.
				int toolbarColor = ThemeUtils.getPrimaryColor(toolbarTheme);
				toolbarTextColor = toolbarColor;
			}
		} else {
			toolbarTextColor = color;
		}
		toolbarAccentColor = toolbarTextColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context toolbarColor = ThemeUtils.getThemedContext(this, themeResId);
			toolbarAccentColor = ThemeUtils.getSecondaryColor(toolbarColor, toolbarTextColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTextColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTextColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone has telephony; each failure shows
	 * its own toast. On success SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type, and reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void applySoundToItem(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position):null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(
										ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Launch the SetRingtoneService
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(
							ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, which every caller
	 * here avoids by passing only those constants.
	 */
	private String getSoundTypeName(int type) {
		int resId;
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
		return getString(resId);
	}

	/**
	 * Finds the view on first use; when the layout has no such view the text is dropped.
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
	 * Makes the track current in the activity's list, then needs both an adapter item and the
	 * service. The service gets the playlist and a play intent carrying the index; a negative or
	 * invalid index yields no adapter item and the call does nothing beyond setting the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			songIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
			startService(songIntent);
			// updateNowPlaying only writes the title while this is null, so clearing it makes the
			// next update show the new track's text; setTrackTitleText finds the view again.
			trackTitleView = null;
			// Without a connection, binding with the same intent makes onServiceConnected refresh
			// the screen; with one, the screen is refreshed now.
			if (!serviceBound) {
				bindPending = true;
				bindService(songIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * statusText keeps the last text shown, for saving across recreation and for the no_track
	 * comparisons in the receiver.
	 */
	private void setTrackTitleText(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info lookup and drops the service reference so nothing touches this
	 * activity's views after it is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	private static String getEventPrefix() {
		// Yields "radio_event".
		return ("Radio".toLowerCase()) + "_event";
	}

	/**
	 * Expands the playlist from resources through the playlist manager. A seed playlist with
	 * folder, expand mode, stored shuffle mode, repeat OFF and this class's name as id is left
	 * with setLastPlaylist, then the EXPAND intent names the four resource arrays and asks for a
	 * save afterwards. PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops the animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192385_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Radio192385/radio_playlist_32";
		pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.id = this.getClass().getName();
		Radio192385_PlaylistManager.setLastPlaylist(pb.build());
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192385_track_files);
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192385_track_titles);
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192385_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192385_track_types);
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192385_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as every listener; later calls swap
	 * its playlist. The saved scroll position is restored before any auto-play, and auto-play
	 * needs both playlist and service.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		boolean handled = false;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio192385));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		// An explicit track from the intent wins over plain start-up auto-play. Either one plays
		// only when the service is stopped, or paused on another playlist, so an ongoing playback
		// of this list is not restarted; both flags are cleared even when nothing played, so later
		// refreshes never auto-play.
		if (autoPlayTrack >= 0) {
			boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !inPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			handled = true;
		} else if (autoPlayOnStart) {
			boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !inPlaylist)) {
				playTrack(0);
			}
			handled = true;
		}
		if (handled) {
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Preferences file holding the shuffle and repeat mode names.
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored mode name wins; without one, the playlist's mode, then the service's, then
	 * SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAudioPreferences();
		String modeName = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			mode = Playlist.ShuffleMode.valueOf(modeName);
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

	/**
	 * Reads the activity's own preferences, so each activity keeps its own scroll position; 0 is
	 * used when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playlist's player state and current index are saved with the scroll
						// position in the same commit.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Only asks whether the service holds this same playlist, not whether audio is actually
	 * playing; many callers use it to ignore another list's playback.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(svcPlaylist)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are dropped before any playback change.
		if (position < 0) {
			return;
		}
		playTrack(position);
		// Analytics event data
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back; groups 11 to 19 handled there are not added here. Invalid
	 * positions get an empty menu, and a null item gets the generic title and no info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (hasPhoneService()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main for this activity.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the intent extras, then gets a
	 * playlist. When the playlist manager is idle, an expandable playlist is requested from the
	 * saved JSON file and a plain one is built from the resource arrays at once; when it is busy,
	 * its broadcast will deliver the playlist and only the refresh animation is resumed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio192385_activity_title);

		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated controls keep the id from radio_controls instead of taking
			// the stub's.
			musicStub.setInflatedId(View.NO_ID);
			View musicControls = musicStub.inflate();
			if (musicControls == null) {
				musicStub.setVisibility(View.GONE);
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

		// Looked up only once per instance.
		if (defaultTitleRes == -1) {
			defaultTitleRes = AppUtils.getStationId(this);
		}

		boolean needRefresh = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An item saved mid-lookup means its info was never shown, so the playlist is reloaded
			// with no age allowance.
			if (pendingItem != null) {
				needRefresh = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the title text that was showing before recreation.
			if (statusText != null) {
				setTrackTitleText(statusText);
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
		// Recreation or a launch from the notification never auto-plays track 0.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		if (!Radio192385_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192385_track_types,
					R.array.Radio192385_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; the saved file is asked for with 0
				// instead when the info dialog was open or a lookup was interrupted.
				loadPlaylist(showingTrackInfo || needRefresh ? 0 : 60 * 60 * 24 * 1000);
			} else {
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.folder = "Radio192385/radio_playlist_32";
				// Builds the list from the parallel files, titles, descriptions and types arrays,
				// in the folder the assets sit under.
				pb = pb.fromResources(this,
						R.array.Radio192385_track_files,
						R.array.Radio192385_track_titles,
						R.array.Radio192385_track_descriptions,
						R.array.Radio192385_track_types);
				pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pb.shuffleMode = getPlaylistMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.id = this.getClass().getName();
				playlist = pb.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the flags came from the bundle; on a first launch they are computed
			// here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192385_track_types,
						R.array.Radio192385_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192385_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load advertising
		LinearLayout adBannerView =(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adBannerView);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies others.
		applyThemeColors(-1);
	}

	/**
	 * The share item is kept only when sharing is allowed, and the refresh item only when
	 * needRefreshAction is set; the refresh item is remembered so the refresh animation can be
	 * driven, and an animation requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionAllowed) {
			// Adjust menu item appearance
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true; the shuffle items and unknown ids leave result false, so the call
	 * falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, track);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Falls back to naming the app when nothing was found.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this,
							defaultTitleRes));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.goto_current_track:
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistView can restore it when
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				// Analytics event data
				getEventPrefix();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat items only count as handled while a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.stop:
				// Sends the service's stop action; the item counts as handled even without a
				// service.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			default:
				break;
		}

		return result != false || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the track-info state and flags read back in onCreate. The dialog's scroll offset is
	 * read from its ScrollView while the dialog shows; otherwise the last known offset is not
	 * written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog 2 copies the saved strings into the inflated view; dialog 3 starts the info lookup
	 * for pendingItem each time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title shows the track_has_no_title text.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section has a heading, a divider line and a text; an empty value hides
					// all three with GONE so no empty heading is left. The same pattern repeats
					// for album, year, stream details and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingLine != null) {
							artistHeadingLine.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingLine != null) {
							artistHeadingLine.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingLine != null) {
							albumHeadingLine.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingLine != null) {
							albumHeadingLine.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingLine != null) {
							yearHeadingLine.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingLine != null) {
							yearHeadingLine.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingLine != null) {
							shoutcastHeadingLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingLine != null) {
							shoutcastHeadingLine.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingLine != null) {
							descriptionHeadingLine.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied only when a description is shown.
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scroll = scrollView;
								// Posted so the scroll runs after the new text has been laid out
								// and the offset can be reached.
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingLine != null) {
							descriptionHeadingLine.setVisibility(View.GONE);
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
				// Three routes: a live stream goes to a remote lookup, a packaged asset is read
				// through a file descriptor, and anything else is read by uri. Each route stores
				// its task so cancelling the progress dialog can stop it.
				final AudioItem specs = pendingItem;
				if (specs != null) {
					if (specs.type.isLiveStream()) {
						// A stream whose uri matches lastBadHtml skips the network and goes
						// straight to showTrackInfo with empty info.
						if (isDifferentFromLast(specs.uri)) {
							pendingItem = specs;
							Radio192385TrackResolveListener callback = new Radio192385TrackResolveListener(this, specs);
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{specs.uri});
						} else {
							showTrackInfo(specs, StreamInfo.empty());
						}
						break;
					}

					pendingItem = specs;
					// Not a stream: read the file's metadata
					TrackInfoCallback callback =
							new TrackInfoCallback() {
								// A null result leaves artist, album and year empty. The lookup
								// state is cleared, the fields filled, and the progress dialog is
								// swapped for dialog 2 through the handler, with the scroll offset
								// reset to the top.
								public void onTrackInfo(TrackInfo info) {
									String artist = info != null ? info.artist : "";
									String album = info != null ? info.album : "";
									String year = info != null ? info.year : "";
									trackInfoTask = null;
									pendingItem = null;
									trackInfoTitle = specs.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = specs.description;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
							};
					if (specs.isAsset()) {
						final AssetInfoTask loadTask = new AssetInfoTask(callback);
						trackInfoTask = loadTask;
						try {
							String assetPath = specs.uri;
							// Without a playlist the resource folder is used directly.
							final String folder = playlist != null ? playlist.folder : "Radio192385/radio_playlist_32";
							// Assets sit under the playlist folder when one is set. For example,
							// folder "radio" and uri "a.mp3" open "radio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor afd =
									getAssets().openFd(assetPath);

							loadTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								final AudioItem item = specs;
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio192385.this,
												getString(R.string.audio_metadata_error, item.title),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						break;
					}
					// Neither a stream nor an asset, so the metadata is read from the uri.
					StreamInfoTask urlTask = new StreamInfoTask(callback);
					trackInfoTask = urlTask;
					urlTask.execute(new String[]{specs.uri});
				} else if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio192385.this,
									getString(R.string.error_could_not_get_selected_item),
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;

			default:
				// No preparing necessary
		}
	}

	/**
	 * Managed dialogs are created once and reused until removeDialog. Dialog 2 keeps its inflated
	 * view in trackInfoView for onPrepareDialog and the saved scroll offset; dialog 3 is an
	 * indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Both OK and cancel clear the flag, so a later recreation does
								// not treat the dialog as open.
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

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, so the next request
						// builds a fresh one whose preparation starts a new lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds with the START action and player type 3 unless a bind is already live or pending, then
	 * registers the service, ringtone and playlist-manager receivers on the local broadcast
	 * manager once each; onStop undoes all of it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent audioIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Create & register the AudioService broadcast receiver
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


		// Create & register the SetRingtoneService broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create & register the PlaylistManager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected repeats it.
		updateNowPlaying();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here also covers a process that is killed before onStop.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable playlist, reads the manager's last status: EXPANDED expands again, SAVED
	 * reloads the file allowing 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio192385_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes of the playlist
		// file never overlap.
		if (playlistExpandable && !Radio192385_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist of discovered items
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from service
		if (serviceBound || bindPending) {
			// Unbinding also covers a bind that never connected; both flags are reset so onStart
			// binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Unregister BroadcastReceivers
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

		// Views cached from this start are dropped so the next updates look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The playlist is handed over through the manager's static slot before the intent is sent; the
	 * service saves whatever that slot holds.
	 */
	private void savePlaylist() {
		// Ask the playlist manager to save the playlist
		Intent saveIntent = new Intent("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.action.SAVE", null,
				this, Radio192385_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192385_playlist.json");
		Radio192385_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * With the refresh item present its action view is expanded at once; otherwise
	 * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean refresh = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refresh = false;
		}
		// Without the menu item yet, start the animation once the menu is created
		startProgressWhenReady = refresh;
	}

	/**
	 * Also clears the pending flag so a menu built later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the title, elapsed time and buttons, but only while the service holds this
	 * playlist. The title is written only when trackTitleView is null, and an unknown position of
	 * -1 shows "0:00".
	 */
	private void updateNowPlaying() {
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			return;
		}
		if (audioService.hasTrack()) {

			if (trackTitleView == null) {
				setTrackTitleText(audioService.getNowPlayingText());
			}

			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				setCurrentTimeText(TimeFormatter.format(
						currentPosition));

			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					// progressUpdater then reposts itself every second while the service keeps
					// playing.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}

		} else {
			setCurrentTimeText("0:00");
		}

		// Set play/pause buttons
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Play hands the playlist to the service with its current index (0 without a playlist); pause
	 * and stop send the service's actions. Previous and next go to the service only while it holds
	 * this playlist; otherwise they just move the list's current track and redraw the rows. The
	 * shuffle indicator toggles and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vId = v.getId();
			if (vId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					// Analytics event data
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (vId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (vId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (vId == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL turns shuffle off.
				switch (getPlaylistMode()) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (vId == R.id.indicator_repeat) {
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * The item id is the row position set in onCreateItemContextMenu and the group id picks the
	 * action; an id of -1 and unknown groups go to the superclass. Every group handled here
	 * reports true, even when a check stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent intent;
			int itemGroup = item.getGroupId();
			switch (itemGroup) {
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem specs = playlist.getItem(trackIndex);
						if (specs != null) {
							// pendingItem must be set before showDialog(3), because preparing that
							// dialog reads it to start the lookup.
							pendingItem = specs;
							showDialog(3);
						}
					}
					result = true;
					break;

				case 14:
				case 15:
					playTrack(trackIndex);
					// Analytics event data
					getEventPrefix();
					getActivityTitleForAnalytics();
					result = true;
					break;

				// Downloadable, non-live items only. A bound cache service queues the download
				// directly; otherwise the cache service is started with a DOWNLOAD intent and
				// auto-play off.
				case 12:
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.enqueueDownload(audioItem.uri);
							}
						}
					}
					result = true;
					break;

				case 13:
					// Cancelling a download needs the bound cache service; otherwise nothing
					// happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;

				// The play intent is wrapped in a PendingIntent with a fresh request code, so it
				// is not merged with an earlier one built from an equal intent, and is handed to
				// the download so playback can start once the file is in.
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Intent autoPlayIntent = createPlayIntent(playlist,
									audioItem.title, trackIndex);
							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
									requestCode, autoPlayIntent, 0);
							if (autoPlayPendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true,
											autoPlayPendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
											autoPlayPendingIntent);
									startService(intent);
								}
								// Analytics event data
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					result = true;
					break;

				// A bound cache service deletes the cached file directly; otherwise a DELETE
				// intent starts the service.
				case 19:
					// Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								cacheService.deleteCache(audioItem.uri);
							}
						}
					}
					result = true;
					break;

				// Pause, stop and reset act on the service only when this row is the current track
				// of the playlist the service holds.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;

				// Reset rewinds the playing track and zeroes the cached progress for the row's
				// uri; the rows are redrawn only if either happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						boolean refresh = false;
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							refresh = true;
						}
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							refresh = true;
						}
						if (refresh) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;

				// Ringtone, notification and alarm first need permission to change system
				// settings; without it the settings screen flow runs and onActivityResult resumes
				// with the same type and position.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSelectedAsSound(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					result = true;
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSelectedAsSound(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					result = true;
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSelectedAsSound(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					result = true;
					break;

				// Shares a text description of the chosen row, falling back to the app name; a
				// missing playlist or item gives an error toast and no share.
				case 4:
					if (shareAllowed) {
						String nowPlaying = "";
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selecteditem = playlist.getItem(trackIndex);
							if (selecteditem != null) {
								nowPlaying = buildNowPlayingText(selecteditem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this,
											defaultTitleRes));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					result = true;
					break;

				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * A bar color of -1 leaves the control bar's background alone; the text color goes to
	 * applyThemeColors, where -1 also means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionbarColor, int textColor) {
		if (actionbarColor != -1) {
			toolbarColor = actionbarColor;
			LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicBar != null) {
				musicBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Builds the explicit PLAY intent for AudioService with the track index, player type, playlist
	 * id, the manager's action prefix and the title when present, plus a PendingIntent that loads
	 * the same JSON playlist through the playlist manager.
	 */
	private Intent createPlayIntent(
			Playlist playlist, String title, int trackIndex) {
		Intent playIntent = new Intent(
				"com.mivorio.dev531981.app502656.audio.action.PLAY",
				null,
				this,
				AudioService.class);
		playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
				Radio192385_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
		}
		Intent loadIntent =
				Radio192385_PlaylistManager.createLoadIntent(
						this, "Radio192385_playlist.json");
		PendingIntent loadPendingIntent =
				PendingIntent.getService(this, RequestCodes.next(),
						loadIntent, 0);
		playIntent.putExtra(
				"com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
				loadPendingIntent);
		return playIntent;
	}

	/**
	 * Stores type and position, then explains the need; the positive button opens the system
	 * screen for this package's settings-write grant with request code 50, and any other answer
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
		permissionRequestCode = ringtoneType;
		pendingSoundType = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingSoundType = -1;
					}
				}
		);
	}

	/**
	 * The settings screen returns no useful result code, so the grant is read again through
	 * canWriteSettings. If granted and a request is pending, setSelectedAsSound continues and then
	 * checks storage permission; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingSoundType != -1) {
					setSelectedAsSound(permissionRequestCode, pendingSoundType);
				}
			} else {
				permissionRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type passed by setSelectedAsSound and pendingSoundType holds
	 * the row position. An empty grant array, as on cancellation, or a denial applies nothing, and
	 * the pending values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// If request is cancelled, the result arrays are empty.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundToItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundToItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundToItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the service plays, then
	 * redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192385 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = owner.playlist;
			// Without a playlist or a bound cache service the task reports no change.
			if (currentPlaylist == null || owner.cacheService == null) {
				return false;
			}
			// hasInternet comes from NetworkState.isWifi; when it is false every cached entry is
			// marked not cached and DOWNLOADED entries drop back to NONE.
			boolean hasInternet = NetworkState.isWifi();
			boolean canDownload = NetworkState.isDownloadAllowed();
			boolean hasChanged = false;
			// With the service known, playback state is reconciled too; without it only the file
			// checks in the loop below run.
			if (owner.audioService != null) {
				AudioItem playingItem;
				Playlist servicePlaylist = owner.audioService.getPlaylist();
				boolean isPlaying = currentPlaylist.isSamePlaylist(servicePlaylist);
				if (isPlaying) {
					playingItem = owner.audioService.getCurrentItem();
				} else {
					// When the service holds another playlist, an empty item stands in, so no row
					// counts as current.
					playingItem = AudioItem.empty();
				}
				int count = currentPlaylist.size();
				for (int index = 0; index < count; index++) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = currentPlaylist.getItem(index);
					if (audioItem != null) {
						String fileUrl = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(playingItem);
						if (owner.cacheService.isDownloaded(fileUrl)) {
							// Make sure the cache state still matches the cached file
							CacheItem cacheItem = owner.cacheService.getCacheItem(fileUrl);
							// A cached entry whose file is gone, or with no wifi, is marked not
							// cached. A DOWNLOADED entry not marked cached becomes cached if its
							// file exists with wifi, otherwise falls back to NONE; that branch
							// always counts as a change.
							if (cacheItem.cached) {
								if (!(hasInternet && owner.cachedFileExists(cacheItem.fileName))) {
									owner.cacheService.setItemCached(fileUrl, false);
									hasChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasInternet && owner.cachedFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemCached(fileUrl, true);
								} else {
									owner.cacheService.setItemState(fileUrl, CacheItem.CacheState.NONE);
								}
								hasChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are queued again while downloads are allowed, and a
							// row still marked PLAYING or STREAMING that is no longer the
							// service's current track becomes STOPPED.
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									owner.cacheService.enqueueDownload(audioItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!isPlaying || !isCurrentItem) {
									owner.cacheService.setItemState(fileUrl,
											CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}
						}

						// The current row takes STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves the row's state as it is.
						if (isPlaying && isCurrentItem) {
							CacheItem.CacheState cacheState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else if (owner.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							owner.cacheService.setItemState(fileUrl, cacheState);
							hasChanged = true;
						}
					}
				}
			} else {
				int count = currentPlaylist.size();
				for (int index = 0; index < count; index++) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = currentPlaylist.getItem(index);
					if (audioItem != null) {
						String fileUrl = audioItem.uri;
						boolean isDownloaded = owner.cacheService.isDownloaded(fileUrl);
						if (isDownloaded) {
							// Make sure the cache state still matches the cached file
							CacheItem cacheItem = owner.cacheService.getCacheItem(fileUrl);
							if (cacheItem.cached) {
								if (!(hasInternet && owner.cachedFileExists(cacheItem.fileName))) {
									owner.cacheService.setItemCached(fileUrl, false);
									hasChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasInternet && owner.cachedFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemCached(fileUrl, true);
								} else {
									owner.cacheService.setItemState(fileUrl, CacheItem.CacheState.NONE);
								}
								hasChanged = true;
							}
						}
					}
				}
			}
			return hasChanged;
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * A cancelled task or no change leaves the list alone.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean) result;
			if (!isCancelled() && hasChanged && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	* Receiver for background audio cache service status messages
	*/
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	* Receiver for AudioService messages
	*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Drops every broadcast while the service holds another playlist. STATE_CHANGED updates
		 * buttons, blinking, seek bar and title for the new state and redraws the rows;
		 * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR replace
		 * the title text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				// get the new state and type
				String stateStr = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Playing:
						updateNowPlaying();
						// updatePlayPauseButtons still checks that the service holds this playlist
						// before showing pause.
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clears the title after a stop unless it already shows the no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
						}
						break;

					case Preparing:
						if (audioService != null) {
							// The title comes from the service as soon as preparation starts,
							// before any audio plays.
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Reset seekbar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar is moved only when it was looked up; the time text is updated
					// either way.
					int newPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					int newPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other incoming text is blanked
				// unless the title already shows no_track, so a stopped player keeps either
				// no_track or nothing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null) {
					if (!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	/*
	* Receiver for messages from SetRingtoneService
	*/
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String  action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*
	* Event receiver for messages from PlaylistManager
	*/
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's last playlist with repeat OFF and the
		 * stored shuffle mode, sync it into the service and refresh the list; LOADED also saves it
		 * again and refreshes the now-playing display. NOT_LOADED falls back to expanding from
		 * resources, and ERROR_EXPANDING or EXPANDED stop the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = false;
			if ("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// The service counts as using this list when it has no playlist yet or holds
					// the same one, and then gets the new instance below.
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				// Apply the repeat & shuffle options
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192385_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Reset ui
					updateNowPlaying();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						// A paused player resumes the blinking time display after the reload.
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				// Apply the repeat & shuffle options
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio192385_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/*
	* Communication channel between the UI and the AudioService for the purpose of
	* controlling playback and operations.
	*/
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service from the binder's reference, marks the connection live, refreshes
			// the display and starts blinking if playback is paused on this playlist.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				// If the service already plays this playlist, its instance replaces the activity's
				// and the adapter's so all share one current index; if the service has no or an
				// empty playlist it gets the activity's.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							final AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
							audioAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Runs the same auto-play rules as refreshPlaylistView, because the playlist and
				// the connection can arrive in either order and refreshPlaylistView does nothing
				// without the service.
				boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !inPlaylist);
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
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; the service reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected, the cache service is pointed at "audio_cache.dat" and merges the
			// entries stored in this activity's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadAndMerge("Radio192385_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The ad loader reference is dropped with the cache connection.
			activeTask = null;
		}
	};


	// update UI with audio progress
	private Runnable progressUpdater = new Runnable() {
		// Each run shows the service's position and reposts itself one second later while the
		// service plays, on the seek bar when it was looked up and on the time view otherwise; a
		// position of -1 shows "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(
								currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(
								currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
