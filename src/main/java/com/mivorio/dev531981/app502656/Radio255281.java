/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService. The list
 * comes either straight from resource arrays or from Radio255281_PlaylistManager, which loads,
 * expands and saves it in the background and reports back through local broadcasts. onCreate
 * builds or requests the playlist, onStart binds the audio service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them. The activity's playlist is
 * reconciled with the service's playlist on connect and after each load. Context-menu actions set
 * system sounds behind permission checks, share text, manage cached downloads and open a
 * track-info lookup (dialog 3 while it runs, dialog 2 for the result).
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

public class Radio255281 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean startupPending = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppUtils.getStationId, and the share
	 * actions use it to fetch the app name for the fallback text.
	 */
	int themeId = -1;
	/**
	 * Starting value only; applyToolbarColor overwrites it, either from the toolbar theme or from
	 * the swatch colour passed to onToolbarSwatchReady.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	/**
	 * Holds the status bar colour from onToolbarSwatchReady, which is also painted as the control
	 * bar's background.
	 */
	private int toolbarSwatchColor;

	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queuing another.
	 */
	private Toast toast = null;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private View trackInfoView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The running track-info lookup, or null. The progress dialog's cancel listener and onDestroy
	 * cancel it, and a result handler clears it before showing dialog 2.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. Callbacks compare their item against it and drop
	 * results for an item that is no longer pending; onSaveInstanceState saves it only while it is
	 * non-null.
	 */
	AudioItem trackInfoItem;

	/**
	 * True while dialog 2 is open; onPrepareDialog fills the dialog's views only when it is set,
	 * and the OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Address that isNewHtml compares against: a live stream whose uri equals it skips the remote
	 * lookup and shows empty stream info. It survives recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Null until onServiceConnected runs and reset to null in onDestroy; nearly every playback
	 * path checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * The list this activity shows. It may be the same object the service plays (adopted on
	 * connect) or a separate copy; isPlayingPlaylist decides which case holds.
	 */
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Each receiver field is non-null only while that receiver is registered: onStart creates and
	 * registers it, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored across recreation and compared with the no_track string.
	 */
	private String statusText;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean audioServiceBound = false;
	private boolean cacheBound;
	/**
	 * Set when a bind is issued, so onStart does not issue a second bind while one is outstanding;
	 * onStop unbinds when either this or audioServiceBound is set.
	 */
	private boolean bindingPending = false;

	/**
	 * These four flags gate the matching context-menu entries both when the menu is built and when
	 * an entry is handled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * Records a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item has been found.
	 */
	private boolean progressPendingStart;
	/**
	 * Keeps the refresh entry in the options menu; it is set when the playlist is expandable and
	 * survives recreation.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True when the resource arrays describe a playlist that the manager has to expand; in that
	 * case the list is loaded and saved through the manager instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first track is then
	 * started once, as soon as both the playlist and the service are available, and the flag is
	 * cleared after that attempt.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configurationChanging;
	private boolean shareIconEnabled = false;
	/**
	 * The visibility the blinker applies on its next tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts to the main thread; the track-info callbacks use it
	 * to touch dialogs from whatever thread delivers their result.
	 */
	private final Handler handler = new Handler();

	// Track info dialog data
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Sound request that waits for a permission
	private int pendingPermissionType = -1;
	/**
	 * Index of the track waiting for a permission result, paired with pendingPermissionType (1
	 * ringtone, 2 notification, 3 alarm, -1 none); every exit path of the permission flow resets
	 * both to -1.
	 */
	private int pendingTrackIndex = -1;

	private AdLoader adController;
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once,
	 * by refreshList or onServiceConnected, whichever first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks: on connect the service's playlist and this activity's playlist are
	 * reconciled and any pending auto-play is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder hands over the service through a reference whose get() can return null,
			// so the code below checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			updatePlaybackUi();

			// Resumes blinking of the time display when the service is paused on this playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist is given this one, with auto-play off, so a later
				// play intent has a list to index into.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// When the service already plays an equal playlist its instance is adopted, so
					// the adapter shows the service's current index and state. Otherwise the
					// service keeps its other playlist untouched.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// A paused track of this same playlist is not restarted. For example, paused on
				// this list gives false, while paused on another list or stopped gives true.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
				// The pending auto-play is cleared whether or not it ran, so it happens at most
				// once.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last value.
			audioServiceBound = false;
		}

	};
	/**
	 * Binding callbacks for the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The current cache file is set first, then the activity's own cache file is merged
			// into it.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio255281_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Clears adController along with the binding.
			adController = null;
		}

	};

	// Toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying is true, so
	 * it stops by itself after a pause or stop; a position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// With a seek bar the repost goes through the bar, otherwise through the time
					// view.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text as title followed by any of album, artist and year in parentheses, then
	 * the uri for remote items. For example, title "Song" with no album, artist "Band" and year
	 * "1999" gives "Song (Band, 1999)". Without a title the uri alone is used, and a null item
	 * leaves the inner text empty; the result is wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title + " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else
					nowPlaying = title;

				// Remote items also carry their address, separated by a space when there is text
				// before it.
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted. When it
	 * is missing, the request (shown after a rationale dialog if the system wants one) uses
	 * soundType as its request code, and onRequestPermissionsResult maps 1, 2 and 3 back to sound
	 * types.
	 */
	private void setSoundWithPermission(int soundType, int index)
	{
		pendingPermissionType = soundType;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the stored field rather than the parameter because this
									// listener runs later, after the dialog has been answered.
									ActivityCompat.requestPermissions(Radio255281.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								}
								default:
								{
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			// 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types; any
			// other value sets nothing.
			switch (soundType)
			{
				case 1:
					setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSystemSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Granted immediately, so nothing stays pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file. The result arrives later
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist;
	 * maxAgeMillisecs is passed through, and callers use 86400000 ms (24 hours) or 0.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent i = new Intent("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.action.LOAD", null, this, Radio255281_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio255281_playlist.json");
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}

	/**
	 * Fills the dialog 2 fields for a live stream and shows it. Lookup state is cleared at once,
	 * but the dialog work is posted to the handler so it runs on the main thread whichever thread
	 * calls this.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		final AudioItem trackItem = item;

		if (handler != null)
		{
			final StreamInfo streamInfo = info;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing the progress dialog, rather than only dismissing it, makes
					// showDialog(3) build a fresh one next time.
					removeDialog(3);
					// Without stream data only the item title is shown, and the empty shoutcast
					// text hides that section in onPrepareDialog.
					if (null == streamInfo || streamInfo == StreamInfo.empty())
					{
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line: item "Station"
						// and song "Tune" give "Station", an empty line, then "Tune".
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
								trackItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() :
								trackItem.title;

						// Builds one line each for status (nonzero means online), current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);

					}

					// A stream lookup gives no artist, album or year, so they are emptied and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// Each new result starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The steps below serve the track-info helpers (Radio255281TrackInfoLoadListener,
	 * TrackInfoUpdateRunnable), which call them in this order. The first ends a lookup, as
	 * showTrackInfo does: no task is left to cancel and no item waits for its info.
	 */
	static void resetTrackInfo(Radio255281 radio)
	{
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
	}

	/**
	 * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
	 * trackInfo fields each time it is shown.
	 */
	static void refreshTrackInfoViews(Radio255281 radio)
	{
	}

	/**
	 * A new track's info is shown from the top.
	 */
	static void prepareTrackInfoDialog(Radio255281 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be
	 * separate objects, then stores its name under PLAYLIST_MODE, which getShuffleMode reads
	 * first. A null or empty message shows no toast, as the options-menu path does.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after this already
				// sees the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat mode: the service is told directly, the list is updated and the name
	 * is stored under REPEAT_MODE. The playlist load and expand handlers set OFF on each new list
	 * rather than reading this key.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * False for a null address and for the address stored in lastBadHtml; true otherwise.
	 */
	private boolean isNewHtml(String address)
	{
		return address != null && !address.equals(lastBadHtml);
	}

	/**
	 * Both buttons share one listener, so callers switch on which; back or a touch outside goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();

		alert.show();
	}

	/**
	 * The pause button shows only when the service is playing this activity's playlist; in every
	 * other case the play button shows. Buttons missing from the layout are looked up again on
	 * each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing another playlist counts as not playing here.
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Static and given the activity explicitly because CacheSyncTask calls it with its own
	 * activity reference. False when the cache service is unbound or the name is null or empty;
	 * otherwise the file on disk is checked.
	 */
	private static boolean isFileCached(Radio255281 page, String filename)
	{
		return page.audioCacheService != null && filename != null && filename.length() > 0 &&
			new File(page.audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Used when the system WRITE_SETTINGS grant is missing: after confirmation it opens this
	 * package's settings screen with request code 50, and onActivityResult continues with the
	 * storage step if the grant was given.
	 */
	private void setSoundWithSettingsPermission(int soundType, int index)
	{
		pendingPermissionType = soundType;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Brings a newly loaded playlist in line with the one the audio service is playing
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list nothing happens; a service without a playlist simply
		// receives the new one below.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// If the service is on this activity's current list, the index lookup is skipped.
				// If it is on a list that differs from the new one too, the method returns and the
				// service keeps its own list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keeps the service's index only when the item at that index is still the item
					// being played. Otherwise the played item is looked up in the new list, first
					// as an item and then by uri; for example, if index 4 no longer holds it and
					// the new list has it at 2, the index becomes 2.
					int currentPlaylistIndex = servicePlaylist.getCurrentIndex();
					if (currentPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentPlaylistIndex = newPlaylist.indexOf(audioItem);
							if (currentPlaylistIndex == -1) currentPlaylistIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							currentPlaylistIndex = -1;
						}
					}

					// An index of -1, or any out of range, leaves the new list's own current
					// index.
					if (newPlaylist.isValidIndex(currentPlaylistIndex))
					{
						newPlaylist.setCurrentIndex(currentPlaylistIndex);
					}
				}

				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Resolves the controls' tint and tints play, pause and stop and colours the title and time
	 * text. When the toolbar theme style cannot be resolved for -1, toolbarColor keeps its
	 * previous value. The accent colour is computed and stored, while the views here use
	 * toolbarColor.
	 */
	private void applyToolbarColor(int inheritedToolbarColor)
	{
		// -1 takes the color from the toolbar theme
		if (inheritedToolbarColor == -1)
		{
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (styleId != 0)
				inheritedToolbarColor = toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
		}
		else
			toolbarColor = inheritedToolbarColor;
		toolbarAccentColor = toolbarColor;

		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0)
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), toolbarColor);

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(toolbarColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(toolbarColor);

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Runs the checks in order, and each failure shows a toast and returns: storage mounted, a
	 * playlist present, a valid index, not a live stream, and for ringtones a phone radio. Only
	 * then is the item, with its folder and type, sent to SetRingtoneService, which reports back
	 * through the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setSystemSound(int trackIndex, int type)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	/**
	 * The time view is looked up lazily and cached; if the layout has none, the text is dropped.
	 */
	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Marks the track current, gives the service this playlist and sends a play intent with the
	 * index. Going through startService keeps playback running apart from the binding. It does
	 * nothing when the adapter has no item at that index or the service is not yet connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item == null)
		{
			return;
		}
		else if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
		}
		else
			return;

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Forces updatePlaybackUi to rewrite the title, because it calls setTrackTitle only while
		// trackTitleView is null.
		trackTitleView = null;

		// Binds with the same play intent when no binding exists yet; onServiceConnected then
		// refreshes the controls.
		if (!audioServiceBound)
		{
			bindingPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setSystemSound; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Describes an empty playlist (folder, automatic expand, saved shuffle mode, repeat off, id
	 * from the class name) and stores it as the manager's current playlist. The manager then
	 * expands it from the four resource arrays, saves it to the JSON file and broadcasts
	 * PLAYLIST_EXPANDED; the refresh animation runs until that broadcast or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255281_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio255281/radio_playlist_11";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio255281_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255281_track_files);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255281_track_titles);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255281_track_descriptions);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255281_track_types);

		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio255281_playlist.json");
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
	 * saved scroll position. Pending auto-play runs here only when the service is already
	 * connected; otherwise it stays pending for onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		else if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255281));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				// Same rule as on connect: a stopped service, or one paused on another list, may
				// start a track; a service paused on this list is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play pending there is nothing more to do.
				if (!autoPlayFirst)
					return;

				boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * A named preference file for playback modes, separate from getPreferences, which holds the
	 * list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
	 * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text names
	 * no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved under listIndex, or to 0 when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int first = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(first);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (the layout manager
	 * gives -1), together with the playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds a playlist equal to this activity's. The
	 * receiver, the control buttons and updatePlaybackUi all branch on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) there is no runtime grant to check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item the request is remembered and started in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPendingStart = false;
		}
		else
		{
			progressPendingStart = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPendingStart = false;
	}

	/**
	 * Updates the title, time and buttons only while the service plays this playlist. With a track
	 * loaded the current position is shown and, while playing, the one-second progress polling is
	 * started.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so that slot is set before the
	 * SAVE request goes out.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.action.SAVE", null, this, Radio255281_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio255281_playlist.json");
		Radio255281_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the track index; onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled)
			{
				// The ringtone entry is also hidden on devices without a phone radio, matching the
				// check in setSystemSound.
				if (hasPhoneService())
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio255281_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the return from the write-settings screen. With the grant, the storage
	 * permission step runs for the pending sound; without it, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The transport buttons act through service intents when connected; previous and next fall
	 * back to moving the list's own current index when the service plays something else.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands over this playlist first, so the index sent with the intent
					// refers to this list; with no playlist index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					// When the service plays this list it moves the index itself; otherwise only
					// the highlighted row changes and nothing plays.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateItemContextMenu; -1 marks an entry that is
		// not a track action and goes to super.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Records the item before showDialog(3), because onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 1:
				if (ringtoneMenuEnabled)
				{
					// Sound entries check the write-settings grant first, then the storage
					// permission.
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						setSoundWithSettingsPermission(1, position);
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						setSoundWithSettingsPermission(2, position);
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						setSoundWithSettingsPermission(3, position);
				}
				break;

			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem it = playlist.getItem(position);
						if (it != null)
						{
							String nowPlaying = buildListeningText(it);

							// Falls back to a text naming the app when nothing else is available.
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) startActivity(intent);
				}
				break;
			}

			case 11:
				if (playlist != null)
				{
					AudioItem dit = playlist.getItem(position);
					// Download then play: a PLAY intent carrying the index, playlist id, manager
					// prefix, optional title and a pending reload of the saved playlist is wrapped
					// in a PendingIntent for the cache service. Two separate RequestCodes.next
					// values keep the reload and play PendingIntents distinct.
					if (dit != null && dit.isDownloadable() && !dit.type.isLiveStream())
					{
						int autoPlayRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = dit.title;
						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio255281_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
						}
						Intent loadIntent = Radio255281_PlaylistManager.createLoadIntent(this, "Radio255281_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
						if (autoPlayIntent != null)
						{
							// Bound: the cache service is called directly. Unbound: the same
							// request goes out as a DOWNLOAD intent with the auto-play extras.
							if (audioCacheService != null)
								audioCacheService.startDownload(dit.uri, false, true, autoPlayIntent);
							else
							{
								Intent downloadCacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", dit.uri);
								downloadCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								downloadCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadCacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem dit = playlist.getItem(position);
					if (dit != null && dit.isDownloadable() && !dit.type.isLiveStream())
					{
						// Queues a plain download, with auto-play off, either directly or through
						// a DOWNLOAD intent when unbound.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", dit.uri);
							downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.enqueueDownload(dit.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; when it is unbound nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem dit = playlist.getItem(position);
					if (dit != null)
					{
						audioCacheService.cancelDownload(dit.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the chosen row is the current item of the playlist
				// the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean refreshList = false;
					// Restart from the beginning: the service position is reset only for the track
					// it is on; in both cases the cached progress for that uri goes to 0 and the
					// list is redrawn to show it.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						refreshList = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						refreshList = true;
					}

					if (refreshList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:
				if (playlist != null)
				{
					AudioItem dit = playlist.getItem(position);
					if (dit != null)
					{
						if (audioCacheService == null)
						{
							// Deletes the cached file, through a DELETE intent when the cache
							// service is unbound.
							Intent deleteIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", dit.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCache(dit.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * Builds the controls and list, restores track-info and title state from a saved bundle, reads
	 * the auto-play extras, then either builds the playlist at once or asks the manager for it. If
	 * the manager is already loading or expanding, this instance waits for its broadcast and only
	 * restores the refresh animation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio255281_activity_title);
		// These locals capture restored state for the load decision below; the field
		// showingTrackInfo is set from the same value.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		boolean fromNotification = false;

		// Configure the audio player controls.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep the ids from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The layout must contain the recycler view; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) themeId = AppUtils.getStationId(this);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a lookup was running at recreation; gettingTrackInfo then
			// requests a load with maximum age 0.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Rotation and other restores, as well as launches from a notification, do not auto-play
		// the first track.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		if (!Radio255281_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio255281_track_types, R.array.Radio255281_track_files);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				// 86400000 ms is 24 hours; while track info is showing or being fetched, 0 is
				// passed instead.
				long maxAgeMillisecs = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio255281/radio_playlist_11";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio255281_track_files, R.array.Radio255281_track_titles, R.array.Radio255281_track_descriptions, R.array.Radio255281_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();

				// Non-expandable lists are built synchronously, so refreshList can fill the
				// adapter at once.
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a fresh launch recomputes whether
			// the list is expandable.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio255281_track_types, R.array.Radio255281_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			if (Radio255281_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Volume keys then adjust the music stream while this screen is showing.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the colour from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is created once and reused, with its contents filled in onPrepareDialog each time
	 * it is shown. Dialog 3 is the progress dialog of a lookup; removeDialog is used with it so
	 * each lookup gets a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));

				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and clears its item, so
						// a late result fails the item check and is dropped.
						if (null != trackInfoTask)
						{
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

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry stays in the menu only when the share icon is enabled.
		if (shareIconEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry exists only for expandable playlists; holding it lets an animation
		// requested earlier start now.
		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPendingStart)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The running lookup is cancelled so its result cannot reach a destroyed activity; the
		// blinker is stopped for the same reason.
		if (null != trackInfoTask)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemClaimed = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Share text prefers the service's now-playing text unless it equals no_track,
				// adding the uri for remote items; otherwise the list's current item is used, and
				// finally the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote())
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildListeningText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				itemClaimed = true;
				break;
			}

			case R.id.refresh:
				// The scroll position is saved first, so refreshList can restore it after the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemClaimed = true;
				break;

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				itemClaimed = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemClaimed = true;
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					itemClaimed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					itemClaimed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					itemClaimed = true;
				}
				break;
		}

		return itemClaimed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position each time the activity leaves the foreground.
		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * Dialog 2: each section (artist, album, year, stream, description) shows only when its text
	 * is non-empty, and an empty title shows track_has_no_title. Dialog 3: starts the lookup for
	 * trackInfoItem and shows its result later through dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the layout, when the description's
					// height is known.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams go to RemoteInfoTask through the resolve listener, unless their uri
				// matches lastBadHtml; in that case the dialog opens at once with no stream data.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						Radio255281TrackResolveListener callback = new Radio255281TrackResolveListener(this, item);

						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							// A result for any item other than the pending one is ignored.
							if (item != trackInfoItem) return;

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										// A null info falls back to the item title and empty
										// fields, which hides those sections.
										trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};

					// Assets are opened under the playlist folder, or under the default folder
					// without a playlist: folder "Radio255281/radio_playlist_11" and uri "a.mp3"
					// open "Radio255281/radio_playlist_11/a.mp3". Other items are read from their
					// uri by StreamInfoTask.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : "Radio255281/radio_playlist_11";
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);

							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Radio255281.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
									}
								});
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Radio255281.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types used in setSoundWithPermission; a denial or an
		// empty result sets nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable list the manager's saved status decides the next step:
		// EXPANDED repeats the expansion and SAVED reloads the file with a 24-hour limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio255281_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the teardown as a configuration change; onPause clears the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		// The item is saved only while a lookup is pending; onCreate treats its presence as an
		// interrupted lookup.
		AudioItem item = trackInfoItem;
		if (item != null)
		{
			savedState.putParcelable("GettingTrackInfo", item);
		}

		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so a rebuilt dialog opens at the same
		// spot.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", progressPendingStart);
		savedState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service with a START intent unless a bind already exists or is
	 * outstanding, registers the three receivers if they are not registered, and refreshes the
	 * controls from the current service state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindingPending)
		{
			bindingPending = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers, and drops the cached views so they are
	 * looked up again after the restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio255281_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// An outstanding bind is also undone, so onServiceConnected will not run for this stopped
		// instance.
		if (audioServiceBound || bindingPending)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindingPending = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarSwatchColor)
	{
		// A statusBarColor of -1 leaves the control bar's background unchanged.
		if (statusBarColor != -1)
		{
			this.toolbarSwatchColor = statusBarColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) controlBar.setBackgroundColor(this.toolbarSwatchColor);
		}

		// The swatch colour is passed on as given; -1 makes applyToolbarColor fall back to the
		// toolbar theme.
		applyToolbarColor(toolbarSwatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
	 * branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the current one and is
	 * synced with the service, a missing saved playlist triggers expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistPlaying = true;
				// Computed against the old list, before it is replaced. With a connected service
				// that holds no playlist this stays true, so the new list is handed over below.
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playlistPlaying = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedOrCurrentPlaylist = Radio255281_PlaylistManager.getCurrentPlaylist();

				if (loadedOrCurrentPlaylist != null)
				{
					// Each loaded list gets repeat mode OFF and the stored shuffle mode before it
					// is synced with the service.
					playlist = loadedOrCurrentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshList();
					// The loaded list is saved again straight away through the manager.
					savePlaylist();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistPlaying = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playlistPlaying = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio255281_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshList();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager has no playlist to give.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the status text names no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts into the controls and the list, and ignores all of them while the
	 * service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);

				// A missing or unknown state string makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stop clears the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					}
				}

				// Each state change redraws the list so rows can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text is blanked while the service is
				// stopped and the title is not no_track, in line with the Stopped case.
				if (text == null || text.length() == 0) text = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Runs on a background thread over the playlist and reconciles the cache service's records
	 * with files on disk and with current playback. It returns whether any record changed, and
	 * onPostExecute then redraws the list. The loop checks isCancelled on each item, so onStop can
	 * end it early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio255281 activity;

		@Override
		final protected Object doInBackground(Object[] args)
		{
			boolean updateStatus = false;
			if (null != activity.playlist && null != activity.audioCacheService)
			{
				boolean isWifiOn = NetworkState.isWifi();
				boolean isOnline = NetworkState.isDownloadAllowed();
				if (null != activity.audioService)
				{
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty placeholder stands in for its
					// current item and is what isCurrentItem compares against.
					AudioItem audioItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (null != item)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(audioItem);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// The file counts as present only when Wi-Fi is on and the
									// file exists, so with Wi-Fi off a cached record is marked
									// uncached.
									boolean isFileCached = (isWifiOn && Radio255281.isFileCached(activity, cacheItem.fileName));
									if (!isFileCached)
									{
										activity.audioCacheService.setItemCached(uri, false);
										updateStatus = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record becomes cached when its file is found,
									// or drops back to NONE when it is not.
									boolean isFileCached = (isWifiOn && Radio255281.isFileCached(activity, cacheItem.fileName));
									if (isFileCached)
									{
										activity.audioCacheService.setItemCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updateStatus = true;
								}

								// The state comes from the record fetched at the top of this item,
								// before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									// Queued downloadable, non-stream items are enqueued again
									// when downloads are allowed.
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.enqueueDownload(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentItem))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updateStatus = true;
								}
							}

							if (playlistPlaying && isCurrentItem)
							{
								CacheItem.CacheState playbackState;
								if (activity.audioService.isPlaying())
								{
									// The current item's record follows the service: STREAMING or
									// PLAYING while playing, PAUSED while paused; in any other
									// state the loop moves on to the next item.
									playbackState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									playbackState = CacheItem.CacheState.PAUSED;
								}
								else
									continue;

								activity.audioCacheService.setItemState(uri, playbackState);
								updateStatus = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; an unchanged cached record is
					// skipped and any other downloaded record counts as a change.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (null == item) continue;
						String uri = item.uri;
						if (activity.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								boolean isFileCached = isWifiOn && Radio255281.isFileCached(activity, cacheItem.fileName);
								if (isFileCached) continue;

								activity.audioCacheService.setItemCached(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

								boolean isFileCached = isWifiOn && Radio255281.isFileCached(activity, cacheItem.fileName);
								if (isFileCached)
								{
									activity.audioCacheService.setItemCached(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							updateStatus = true;
						}
					}
				}
			}
			// Boxed to Boolean, which onPostExecute casts back.
			return updateStatus;
		}

		@Override
		final protected void onCancelled()
		{
		}

		@Override
		final protected void onPostExecute(Object o)
		{
			Boolean updateStatus = (Boolean) o;
			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && updateStatus && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
