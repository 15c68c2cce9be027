/*
 * Shows a radio station's track list, controls playback through a bound AudioService, and mirrors
 * the service's state in play and pause buttons, time text and a blinking time view. Loading,
 * expanding and saving the playlist are done by the Radio122558_PlaylistManager service, whose
 * local broadcasts reach PlaylistManagerReceiver; that receiver adopts the resulting playlist and
 * hands it to the audio service. Playback broadcasts reach AudioServiceReceiver, which acts on
 * them only while the service holds the playlist shown here. Context menu entries set a track as
 * ringtone, notification or alarm sound after storage and write-settings permission steps, share
 * it, fetch and show track info in managed dialogs, or drive AudioCacheService downloads. The
 * service is bound and the receivers registered in onStart, and both are released in onStop, so
 * every service call has to cope with a null audioService.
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

public class Radio122558 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * Lowercases "Radio" and appends "_event", so the result is always "radio_event"; callers in
	 * this class discard the returned value.
	 */
	private static String getEventName()
	{
		String s = "Radio".toLowerCase();
		return s + "_event";
	}

	/**
	 * Static, so a single checker is shared by every instance of this activity; isParentReachable
	 * asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentNavigator =
		new MivorioActivity.ParentChecker();

	/**
	 * Assigned at the start of onCreate, before registerReceivers can run in onStart, because
	 * every register and unregister call goes through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio122558_activity_title);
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
		// Parent activity class names come from a string-array resource rather than from code.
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
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	static private boolean sAutoStart = true;

	/**
	 * Non-null exactly while the receiver is registered; registerReceivers and unregisterReceivers
	 * use the null check as the registered flag.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Turns AudioService broadcasts (state, position, now-playing text, error) into updates of the
	 * controls, time text, title and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Drops every broadcast when the service holds a different playlist from the one
			// shown, or when either the service or the playlist is null, so controls only follow
			// playback of this list.
			if (!isCurrentPlaylist())
				return;

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that matches no
				// PlaybackState constant and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the service's now-playing text, swaps in the pause button,
					// starts the time view blinking and resets progress to zero.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayControls(true);
						startTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					// Playing re-reads the position through syncPlaybackState, which also
					// schedules progressUpdater, then shows the pause button.
					case Playing:
						syncPlaybackState();
						updatePlayControls(true);
						startTitleBlink();
						break;

					// stopTitleBlink only stops the timer, so the time view keeps whatever
					// visibility the last tick gave it.
					case Paused:
					{
						updatePlayControls(false);
						stopTitleBlink();
						break;
					}

					// Stopped zeroes the progress, shows the play button and blinks; the title is
					// cleared unless it already shows the no-track text, which is left as is.
					case Stopped:
					{
						resetProgress();
						updatePlayControls(false);
						startTitleBlink();

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}

					default:
						break;
				}

				// Rows draw per-track playback state, so every state change redraws the whole
				// list; recyclerView is set in onCreate before receivers are registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra is in milliseconds (formatTime takes milliseconds) and
				// defaults to 0; the seek bar is updated only when one was found.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; otherwise, while the
				// service is stopped and the title is not already the no-track string, the title
				// is cleared instead of showing the new text.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the current title untouched.
				String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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
	 * Non-null exactly while registered for the SetRingtoneService RINGTONE_SET and ERROR actions.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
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
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the service's playback state on a background thread, returning Boolean.TRUE when any
	 * record changed. The activity field must be set before execute, since doInBackground
	 * dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio122558 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reads the playlist reference once; the null check below uses this local, while the
			// loops read activity.playlist.
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null)
			{
				// A cached file counts as present only when NetworkState.isWifi() is true and the
				// file exists, so with that false every cached item loses its cached flag.
				boolean allowNetwork = NetworkState.isWifi();
				boolean haveNetwork = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service is playing this same playlist, its current item is the one
					// whose state is refreshed; otherwise a placeholder from AudioItem.empty()
					// stands in for it.
					boolean ignoreCurrentItem =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = ignoreCurrentItem
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// The loop checks isCancelled on each pass, so a cancel leaves the records
					// partly reconciled and changed covers only the work already done.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key_uri = item.uri;
							boolean isWanted = item.isSameAs(current);
							// Only items that have a download record are reconciled; others are
							// skipped here but may still get a state from the current-item step
							// below.
							if (activity.audioCacheService.isDownloaded(key_uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key_uri);

								// Were we cached but no longer have the file?
								if (cacheItem.cached)
								{
									// The cached flag stays set only when allowNetwork is true and
									// the file exists; otherwise it is cleared and the list is
									// marked changed.
									if (!(allowNetwork && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemCached(key_uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowNetwork && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemCached(key_uri, true);
									else
										activity.audioCacheService.setItemState(key_uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								// The state is read from the CacheItem fetched before the updates
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are re-enqueued only when downloads are allowed and
								// the item is downloadable and not a live stream.
								if (haveNetwork && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!ignoreCurrentItem || !isWanted)
									{
										activity.audioCacheService.setItemState(key_uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's state follows the service: playing gives
							// STREAMING or PLAYING, paused gives PAUSED, and a stopped service
							// leaves the record unchanged through continue.
							if (ignoreCurrentItem && isWanted)
							{
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									state = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(key_uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run. Example: a record with
					// cached true whose file is gone gets cached false; a DOWNLOADED record whose
					// file exists gets cached true; each counts as a change.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key_uri = item.uri;
							if (activity.audioCacheService.isDownloaded(key_uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key_uri);

								// Were we cached but no longer have the file?
								if (cacheItem.cached)
								{
									if (allowNetwork && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemCached(key_uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (allowNetwork && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemCached(key_uri, true);
									else
										activity.audioCacheService.setItemState(key_uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds; the list is redrawn only
			// when some record changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for an unbound cache service or a null or empty name before touching the file
	 * system; otherwise checks the path built by getCachePath.
	 */
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 &&
			new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * These codes are context-menu group ids dispatched on in onContextItemSelected; the three
	 * set-as codes also serve as runtime-permission request codes, so onRequestPermissionsResult
	 * can tell which sound type was asked for.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_SEND = 4;
	private static final int REQUEST_GETTING_TRACK_INFO = 6;
	private static final int REQUEST_PLAY_LATER = 11;
	private static final int REQUEST_DOWNLOAD = 12;
	private static final int REQUEST_CANCEL_DOWNLOAD = 13;
	private static final int REQUEST_PLAY_CURRENT = 14;
	private static final int REQUEST_PLAY = 15;
	private static final int REQUEST_PAUSE = 16;
	private static final int REQUEST_STOP = 17;
	private static final int REQUEST_RESET = 18;
	private static final int REQUEST_DELETE = 19;

	/**
	 * Activity-result code for the system write-settings screen, kept apart from the menu group
	 * ids 1 to 19.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getStationId; used for the app name in the
	 * fallback share text.
	 */
	int defaultTitleIndex = -1;

	/**
	 * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys written by
	 * setPlayOrder and setRepeatMode.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed to the manager
	 * through its static setCurrentPlaylist, which is set before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.SAVE", null,
			this, Radio122558_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
			"Radio122558_playlist.json");

		Radio122558_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Ids for the activity's managed dialogs: the info display and the progress dialog shown while
	 * info is fetched.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GET_TRACK_INFO = 3;

	/**
	 * The track-info fields feed onPrepareDialog and are written to and read back from the
	 * instance state, so an open info dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * A uri that isNewLastBad compares against, saved and restored as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager; decides whether onStop
	 * saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch not started from a notification; cleared once playback
	 * has been considered in onServiceConnected or refreshTrackList, whichever finds both the
	 * playlist and the service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh action; startProgressWhenReady remembers a
	 * spinner request made before the item existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdLoader pendingCacheRequest;
	/**
	 * -1 means no set-as request is pending; the ringtone-type field actually holds the track
	 * index, because onContextItemSelected passes itemIndex in that slot.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int lastRotation = -1;

	/**
	 * One reused Toast, so a quick series of messages replaces the text shown instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private void setToastMessage(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Initial tint values until applyToolbarColors runs.
	 */
	private int themeColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * A color of -1 means take the primary color of the toolbar theme attribute; if that attribute
	 * resolves to 0, themeColor keeps its previous value. The secondary color is derived from the
	 * same theme with themeColor as its fallback, and themeColor tints the play, pause and stop
	 * icons and the title and time text.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = color;
			}
		}
		else
			themeColor = color;

		secondaryColor = themeColor;

		int colorTheme = ThemeUtils.getThemeResId(this,
			R.attr.toolbar_theme);
		if (colorTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, colorTheme), themeColor);
		}

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView tv;

		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A primaryColor of -1 leaves the controls' background alone; the secondary swatch becomes the
	 * tint, and -1 there sends applyToolbarColors back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout llt = (LinearLayout) findViewById(R.id.music_controls);
			if (llt != null)
				llt.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(secondaryColor);
	}

	/**
	 * If the refresh item exists its action view is expanded now; otherwise startProgressWhenReady
	 * makes onCreateOptionsMenu start the spinner once the menu is built.
	 */
	private void startRefreshSpinner()
	{
		boolean needToStart = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			needToStart = false;
		}
		startProgressWhenReady = needToStart;
	}

	/**
	 * Also cancels any deferred start, so a menu built later shows no spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; read-only media counts as
	 * unavailable.
	 */
	private static boolean hasExternalStorage()
	{
		String storage_state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storage_state);
	}

	/**
	 * Returns true when no TelephonyManager is available, so only a device that reports
	 * PHONE_TYPE_NONE is treated as having no telephony.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M writing system settings needed no runtime grant, so this is true there;
	 * from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			can = Settings.System.canWrite(this);
		return can;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or outside
	 * touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Records the request before asking, because the answer arrives later in onActivityResult
	 * under WRITE_SETTINGS_REQUEST; OK opens the system screen for this package, while cancel or
	 * back clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Second permission step: storage write. Without the grant it either explains first and then
	 * requests, or requests at once, with the answer arriving in onRequestPermissionsResult under
	 * the REQUEST_SET_* code; with the grant it acts at once.
	 */
	private void setAsWithPermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		String[] permissions =
		{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		if (ContextCompat.checkSelfPermission(this, permissions[0]) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// True after the user has denied once without choosing not to be asked again, so the
			// explanation dialog is shown before the system prompt.
			boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
			if (needRationale)
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the pending code, which still equals the requestCode stored
								// on entry unless the dialog's cancel path cleared it.
								ActivityCompat.requestPermissions(Radio122558.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, permissions, requestCode);
		}
		else
		{
			// Acts on the fields set on entry. Example: REQUEST_SET_ALARM_SOUND with track 4 calls
			// setAsRingtone(4, TYPE_ALARM), then the pending pair is cleared.
			switch (pendingRequestCode)
			{
			case REQUEST_SET_RINGTONE:
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Each entry's item id is the track index and its group id the action, so
	 * onContextItemSelected can recover both; an invalid index or missing playlist adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(trackIndex))
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the item exists.
			menu.add(REQUEST_GETTING_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, as a ringtone has no use on a device that
		// reports no phone.
		if (setRingtoneAllowed && hasTelephony())
		{
			menu.add(REQUEST_SET_RINGTONE, trackIndex, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (setNotificationSoundAllowed)
		{
			menu.add(REQUEST_SET_NOTIFICATION_SOUND, trackIndex, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (setAlarmSoundAllowed)
		{
			menu.add(REQUEST_SET_ALARM_SOUND, trackIndex, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (sendAllowed)
		{
			menu.add(REQUEST_SEND, trackIndex, 0,
				R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, appends the uri for
	 * remote items, and falls back to the uri when there is no title. Example: title "Song", album
	 * "A", no artist, year "1999" gives "Song (A, 1999)"; the result is wrapped in the
	 * listening_to format string.
	 */
	private String describeTrack(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);
			if (hasTitle)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					msg = title + " (";
					if (hasAlbum)
					{
						msg += album;
						if (hasArtist)
							msg += ", " + artist;
						if (hasYear)
							msg += ", " + year;
					}
					else if (hasArtist)
					{
						msg += artist;
						if (hasYear)
							msg += ", " + year;
					}
					else if (hasYear)
						msg += year;
					msg += ")";
				}
				else
					msg = title;
				if (item.isRemote())
				{
					if (msg.length() > 0)
						msg += " ";
					msg += item.uri;
				}
			}
			else
			{
				String data = item.uri;
				boolean hasData = (data != null && data.length() > 0);
				if (hasData)
					msg = item.uri;
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Checks storage, playlist, index, live-stream type and telephony in that order, each failure
	 * ending in a toast, then hands the item, folder and type to SetRingtoneService; its outcome
	 * comes back only as broadcasts.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (hasExternalStorage())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Live streams have no fixed file, so they cannot become a ringtone.
					if (item.type.isLiveStream())
					{
						String text = getSetAsTypeName(ringtoneType);
						Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, text), Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String text = getSetAsTypeName(ringtoneType);
			Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, text), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * These gate both the context-menu entries and the matching actions in onContextItemSelected.
	 */
	private boolean setRingtoneAllowed;
	private boolean setNotificationSoundAllowed;
	private boolean setAlarmSoundAllowed;
	private boolean sendAllowed;

	/**
	 * Clears the task and item right away, then builds the dialog text on the handler, so it runs
	 * on the main thread whichever thread calls it; the progress dialog is removed before the info
	 * dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DLG_GET_TRACK_INFO);

					String shoutcast;

					// No info, or the StreamInfo.empty() value, shows only the title and an
					// empty stream section.
					boolean fetched = info != null && info != StreamInfo.empty();
					if (fetched)
					{
						// Example: item title "Station" with song title "Tune" gives "Station",
						// two line separators, then "Tune"; an empty song title leaves just the
						// item title.
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status counts as online; the listener counts and bitrate are
						// formatted through string resources and joined by line separators.
						int resId = info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(resId);
						String currentListeners = getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						shoutcast =
							status + sep +
								currentListeners + sep +
								peakListeners + sep +
								maxListeners + sep +
								bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					// Artist, album and year are cleared so onPrepareDialog hides those sections,
					// while the description comes from the item and the scroll restarts at the
					// top.
					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					isNewLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; every
	 * call site here passes one of the three.
	 */
	private String getSetAsTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * True only when both exist and the service holds the same playlist as the one shown.
	 */
	private boolean isCurrentPlaylist()
	{
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * bindPending is set when bindService is called and cleared in onStop, so onStart does not
	 * bind a second time while a connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * On connect, the service is read from the binder's serviceRef; the null checks that follow
	 * cover a null result from that reference.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio122558.this.serviceBound = true;

			// Updates the controls before any playlist swap, using the state the service already
			// has.
			syncPlaybackState();

			// A paused service on this playlist keeps the time view steady instead of blinking.
			if (audioService != null && isCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopTitleBlink();
			}

			if (playlist != null && audioService != null)
			{
				// If one's already playing, make sure playlist is in sync
				Playlist loaded_pl = audioService.getPlaylist();
				// Same playlist: adopt the service's instance so index and state are shared. A
				// different non-empty playlist in the service is left alone. Null or empty: the
				// service gets this playlist.
				if (loaded_pl != null && loaded_pl.size() != 0)
				{
					if (playlist.isSamePlaylist(loaded_pl))
					{
						playlist = loaded_pl;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(loaded_pl);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play only starts when the service is stopped, or paused on another
				// playlist; an explicit autoPlayTrack from the intent wins over a pending start at
				// track 0, and both are consumed here either way.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			Radio122558.this.serviceBound = false;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, the cache service is pointed at "audio_cache.dat" and then merges this
	 * activity's own cache file into it; disconnect also drops any pending cache request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio122558.this.cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio122558_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			Radio122558.this.cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; titleBlinkState holds the
	 * visibility for the next tick.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}
		}
	});
	private boolean titleBlinkState = false;

	/**
	 * Starts only when the time view exists, and forces it visible so the blinking begins from a
	 * shown state.
	 */
	private void startTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.stop();
	}

	/**
	 * Looks the seek bar up again if onStop cleared it; the time text is reset even when the
	 * layout has no seek bar.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Reads the position, with -1 meaning none and shown as 0:00, then re-posts itself 1000 ms
	 * later only while the service is playing, so the loop ends on its own once playback stops.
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
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String time_text = formatTime(position);
						setTimeText(time_text);
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						String time_text = formatTime(position);
						setTimeText(time_text);
					}
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Created during construction on the main thread; used to post dialog and toast work back to
	 * that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from the "AutoPlayTrack" intent extra in onCreate; -1 means no track was requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The views are looked up lazily; onStop and playTrack null trackTitleView and seekBar so the
	 * next use finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and saved as
	 * "StatusText" across recreation.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * Each receiver is created and registered only when its field is null, so repeated calls do
	 * not register twice; LocalBroadcastManager delivers only broadcasts sent inside this process.
	 */
	private void registerReceivers()
	{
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Unregisters and nulls each receiver, so registerReceivers can register fresh ones on the
	 * next onStart.
	 */
	private void unregisterReceivers()
	{
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	private boolean shareActionShown;

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist is adopted and
	 * shown, a failed load triggers expansion, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed from the old playlist before it is replaced: true when the service
				// exists and holds no playlist or the same one. With a null service it is false,
				// which keeps the setPlaylist call below from running on null.
				boolean is_play_list = !(audioService == null ||
					(audioService.getPlaylist() != null &&
					 !audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat is reset to OFF while shuffle comes from getPlayOrder, which reads the
				// saved preference first.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist playlist = Radio122558_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio122558.this.playlist = playlist;
					Radio122558.this.playlist.repeatMode = repeatMode;
					Radio122558.this.playlist.shuffleMode = shuffleMode;

					// adoptPlaylist carries the service's position into the new list,
					// refreshTrackList shows it and may auto-play, and savePlaylist writes the
					// loaded copy back.
					adoptPlaylist(Radio122558.this.playlist);
					refreshTrackList();

					savePlaylist();

					if (is_play_list)
					{
						audioService.setPlaylist(Radio122558.this.playlist);
						audioService.playerType = 3;
					}

					syncPlaybackState();
					if (audioService != null && isCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopTitleBlink();
					}
				}
			}
			else if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded playlist but without saving here, since the expand
				// intent asked the manager to save after expanding; the refresh spinner ends
				// either way.
				boolean is_play_list = !(audioService == null ||
					(audioService.getPlaylist() != null &&
					 !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist playlist = Radio122558_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio122558.this.playlist = playlist;
					Radio122558.this.playlist.repeatMode = repeatMode;
					Radio122558.this.playlist.shuffleMode = shuffleMode;

					adoptPlaylist(Radio122558.this.playlist);
					refreshTrackList();

					if (is_play_list)
					{
						audioService.setPlaylist(Radio122558.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name goes through PlaylistStatus.valueOf, which throws for an unknown
				// name; only an expand error stops the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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
	private PlaylistManagerReceiver playlistReceiver;

	// Hands the list to the audio service, keeping the service's current track and state
	private void adoptPlaylist(Playlist list)
	{
		// When the service already holds a playlist it calls Playlist.prepare(), and if that
		// playlist does not match the field but is the same playlist as list, its current index
		// moves into list. The index is kept when it still points at the service's current item;
		// otherwise that item is looked up in list by item, then by uri. Example: service index -1
		// but current item X, and X sits at 5 in list, so list's index becomes 5. A different
		// playlist in the service returns early, without handing list over.
		if (audioService != null && list != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.matches(playlist))
				{
					if (!current.isSamePlaylist(list))
						return;
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = list.indexOf(item);
							if (index == -1)
								index = list.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative indexes are ignored; the two calls after playing read values that are not kept.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Moves the playlist's index first, then takes the item from the adapter, so a missing item or
	 * unbound service returns with the index already changed. The play intent carries the track
	 * index; trackTitleView is nulled so syncPlaybackState re-reads the title from the service.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter =
			(AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(position);
		if (item == null)
			return;

		if (audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent playIntent =
			new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
		startService(playIntent);

		trackTitleView = null;
		// Without a binding the play intent is also used to bind, and onServiceConnected performs
		// the sync; when bound, the sync happens now.
		if (!serviceBound)
		{
			bindPending = true;
			bindService(playIntent, playbackConnection,
				Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncPlaybackState();
		}
	}

	/**
	 * Seeds the manager with an empty playlist holding folder, modes and id, then starts EXPAND
	 * with the resource arrays and a save-after-expanding flag; the spinner runs until
	 * PLAYLIST_EXPANDED or ERROR arrives. The id is the class name, the same id the non-expandable
	 * path in onCreate uses.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio122558_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio122558/radio_playlist_15";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;

		builder.id = getClass().getName();

		Radio122558_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio122558_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio122558_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio122558_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio122558_track_types);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
			"Radio122558_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The first call creates the adapter with this activity as click and context-menu listener;
	 * later calls swap the playlist. After restoring the scroll position it considers auto-play,
	 * which needs both a playlist and a service.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122558));
		else
		{
			AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Example: a paused service on another playlist, or a stopped one, lets
				// autoPlayTrack start; a paused service on this playlist keeps its state and the
				// request is dropped.
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	/**
	 * The saved PLAYLIST_MODE wins; without it the mode comes from the playlist, then the service,
	 * then SEQUENTIAL. A saved name with no matching constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * The item id carries the track index and the group id the action; an id of -1, or a group not
	 * handled here, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(menuItem);
		int group = menuItem.getGroupId();
		switch (group)
		{
			case REQUEST_SET_RINGTONE:
			{
				if (setRingtoneAllowed)
				{
					// Write-settings permission comes first; when it is missing,
					// requestWriteSettings opens the system screen and onActivityResult later
					// continues with setAsWithPermission.
					if (canWriteSettings())
						setAsWithPermission(REQUEST_SET_RINGTONE, itemIndex);
					else
						requestWriteSettings(REQUEST_SET_RINGTONE, itemIndex);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (setNotificationSoundAllowed)
				{
					if (canWriteSettings())
						setAsWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
					else
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (setAlarmSoundAllowed)
				{
					if (canWriteSettings())
						setAsWithPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
					else
						requestWriteSettings(REQUEST_SET_ALARM_SOUND, itemIndex);
				}
				break;

			case REQUEST_SEND:
			if (sendAllowed)
			{
				// Sharing describes the chosen item, not necessarily the one playing; a null item
				// or playlist ends in a toast and no share.
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
					{
						String text = describeTrack(item);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to,
								AppUtils.getAppName(this, defaultTitleIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

			// Only records the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog.
			case REQUEST_GETTING_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							trackInfoItem = item;
							showDialog(DLG_GET_TRACK_INFO);
						}
					}
				}
				break;

			case REQUEST_PLAY_CURRENT:
			case REQUEST_PLAY:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case REQUEST_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause, reset and stop act only when the chosen row is the service's current
					// track of this same playlist.
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(itemIndex);
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent playIntent =
							new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;

			// For the current track the service position is reset as well as the cached progress;
			// for any other track only the cached progress is zeroed, and only when the cache
			// service is bound.
			case REQUEST_RESET:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(itemIndex);
					boolean changed = false;
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null)
						{
							String key_uri = playlist.getUri(itemIndex);
							audioCacheService.setItemProgress(key_uri, 0);
						}
						changed = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							String key_uri = playlist.getUri(itemIndex);
							audioCacheService.setItemProgress(key_uri, 0);
							changed = true;
						}
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case REQUEST_STOP:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(itemIndex);
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent playIntent =
							new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;

			// Uses the bound cache service directly when connected, otherwise asks
			// AudioCacheService by intent with auto-play off.
			case REQUEST_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.enqueueDownload(item.uri);
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case REQUEST_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				break;

			case REQUEST_PLAY_LATER:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					// Downloads the track and plays it once the download is done
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Two separate codes from RequestCodes.next keep the play and load
						// PendingIntents from replacing each other or earlier ones; the play
						// intent carries the track index, player type 3, playlist id, prefs
						// prefix, title and the intent for reloading the playlist.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String itemTitle = item.title;

						Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (list != null)
							intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", list.id);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
							Radio122558_PlaylistManager.getPrefsName());
						if (itemTitle != null && !itemTitle.isEmpty())
							intent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", itemTitle);

						Intent load_intent = Radio122558_PlaylistManager.createLoadIntent(this,
							"Radio122558_playlist.json");
						intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));

						// getService is given flags 0 here; a null result shows an error toast and
						// starts no download.
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playIntent != null)
						{
							if (audioCacheService != null)
								audioCacheService.startDownload(item.uri, false, true, playIntent);
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;

			// Deletes the cached copy of the item through the bound service, or through a DELETE
			// intent when unbound.
			case REQUEST_DELETE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(item.uri);
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Play resumes at the playlist's current index (0 without a playlist); pause and stop go to
	 * the service when bound. Prev and next go through the service only when it holds this
	 * playlist; otherwise only the local index moves and the list is redrawn.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode order = getPlayOrder();
				if (order == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String text = getString(R.string.audio_shuffle_is_on);
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, text);
				}
				else
				{
					String text = getString(R.string.audio_shuffle_is_off);
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, text);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
				// starts from OFF. Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all
				// songs" toast.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat)
				{
				case OFF:
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String text = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, text);
				}
				break;

				case ONE_TRACK:
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String text = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, text);
				}
				break;

				case ALL_TRACKS:
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					String text = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, text);
				}
				break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Acts only when the service holds this playlist: the title is refreshed only when
	 * trackTitleView was cleared, the time text is set, and while playing progressUpdater is
	 * scheduled 1000 ms ahead.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null && isCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The play button shows and pause hides when showControls is false or the service is on
	 * another playlist; otherwise pause shows and play hides.
	 */
	private void updatePlayControls(boolean showControls)
	{
		boolean isAudio = !showControls || !isCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isAudio)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isAudio)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is recorded before the view lookup, so the title survives even when the view is
	 * not yet in the layout.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Reads from the activity's own preferences, defaulting to the top row when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
	 * playlist's player state and current index; commit writes synchronously.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			// Save scroll index and playlist
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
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
	 * Updates the service and the playlist, then stores REPEAT_MODE; a null or empty toast text
	 * shows nothing, which the options-menu path uses.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save prefs
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			setToastMessage(toastText);
	}

	/**
	 * Sets the mode on the shown playlist and on the service's playlist, which may be the same
	 * object, then stores PLAYLIST_MODE, the key getPlayOrder reads first.
	 */
	private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		// Sync with audio service
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// Save prefs
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			setToastMessage(toastText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before registerReceivers can run from onStart, since it is dereferenced there.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio122558_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			// Use the style of the music controls for the radio controls
			controls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the ids from their own layout, which the
			// lookups for play, pause and stop rely on.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// recyclerView is dereferenced at once and in many later methods, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleIndex == -1)
			defaultTitleIndex = AppUtils.getStationId(this);

		boolean reopenTrackInfo = false;
		boolean hasTrackInfo = false;
		// Restores the track-info fields; a saved GettingTrackInfo item means a fetch was running,
		// and this changes the stale age passed below.
		if (savedInstanceState != null)
		{
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				reopenTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play at track 0 applies only to a fresh launch that did not come from a
		// notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is idle, an expandable list is loaded from its saved file if younger
		// than maxDelta, which is 86400000 ms (24 hours) unless track info is showing or being
		// fetched, when 0 is passed; otherwise the playlist is built straight from the resource
		// arrays.
		if (!Radio122558_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122558_track_types, R.array.Radio122558_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxDelta = hasTrackInfo || reopenTrackInfo ? 0 : 86400000L;
				loadPlaylistIfStale(maxDelta);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio122558/radio_playlist_15";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Radio122558_track_files,
					R.array.Radio122558_track_titles, R.array.Radio122558_track_descriptions,
					R.array.Radio122558_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlayOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;

				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		}
		else
		{
			// While the manager is busy, the expandable and refresh flags are recomputed only on a
			// fresh launch, as restored state already holds them; an expansion in progress shows
			// the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
					R.array.Radio122558_track_types, R.array.Radio122558_track_files);
			}

			if (Radio122558_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Tints with the theme colors until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialogs are created once and reused until removeDialog, while onPrepareDialog runs
	 * on every show; the info view is kept in trackInfoView so onPrepareDialog can fill it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DLG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				DialogInterface.OnClickListener decliner =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					};

				DialogInterface.OnCancelListener canceler =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					};
				builder.setPositiveButton(android.R.string.ok, decliner);
				builder.setOnCancelListener(canceler);
				dialog = builder.create();
			}
			break;

			case DLG_GET_TRACK_INFO:
			{
				// Cancelling cancels the running fetch and removes the dialog, so the next
				// showDialog builds a fresh one.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				CharSequence message = getString(R.string.getting_track_info);
				pd.setMessage(message);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DLG_GET_TRACK_INFO);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs on each show, including when a managed dialog is restored after recreation, so a
	 * restored progress dialog starts its fetch again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DLG_TRACK_INFO:
			{
				// Skips filling when the dialog has already been dismissed through OK or cancel.
				if (!showingTrackInfo)
					break;

				View view = trackInfoView;
				if (view != null)
				{
					TextView textView = (TextView) view.findViewById(R.id.title_text);
					if (textView != null)
					{
						String text;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							text = trackInfoTitle;
						else
							text = getString(R.string.track_has_no_title);
						// An empty title shows the "track has no title" string.
						textView.setText(text);
					}

				{
					View heading = view.findViewById(R.id.artist_heading);
					View line = view.findViewById(R.id.artist_line);
					TextView tv = (TextView) view.findViewById(R.id.artist_text);
					// Each optional section shows its heading, divider and text only when its
					// field is non-empty, and hides all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}

				{
					View heading = view.findViewById(R.id.album_heading);
					View line = view.findViewById(R.id.album_line);
					TextView tv = (TextView) view.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}

				{
					View heading = view.findViewById(R.id.year_heading);
					View line = view.findViewById(R.id.year_line);
					TextView tv = (TextView) view.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}

				{
					View heading = view.findViewById(R.id.shoutcast_heading);
					View line = view.findViewById(R.id.shoutcast_line);
					TextView tv = (TextView) view.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				{
					View heading = view.findViewById(R.id.description_heading);
					View line = view.findViewById(R.id.description_line);
					TextView tv = (TextView) view.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView) view.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved scroll offset is applied after layout, when
								// the scroll view knows its content height.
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
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}

				break;
			}

			case DLG_GET_TRACK_INFO:
			{
				// Chooses the fetch by item type: live streams use RemoteInfoTask unless their uri
				// equals lastBadHtml, which shows empty info at once; assets use AssetInfoTask;
				// other items use StreamInfoTask. Each callback later calls showTrackInfo.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewLastBad(item.uri))
						{
							trackInfoItem = item;
							final Radio122558ResultListener callback = new Radio122558ResultListener(this, item);
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							String uri = item.uri;
							task.execute(uri);
						}
						else
						{
							StreamInfo info = StreamInfo.empty();
							showTrackInfo(item, info);
						}
					}
					else
					{
						trackInfoItem = item;
						final TrackInfoCallback callback = new Radio122558TrackInfoListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String uri = item.uri;
								// Example: folder "Radio122558/radio_playlist_15" and uri "a.mp3"
								// open "Radio122558/radio_playlist_15/a.mp3"; an empty folder
								// opens the uri as given.
								String assetFolder = playlist != null ? playlist.folder : "Radio122558/radio_playlist_15";
								String assetPath = uri;
								if (assetFolder != null && !"".equals(assetFolder))
									assetPath = assetFolder + "/" + uri;
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException ex)
							{
								// On failure the task and item are cleared and a toast is posted.
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast msg = Toast.makeText(Radio122558.this,
												"Unable to get track info", Toast.LENGTH_SHORT);
											msg.show();
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast msg = Toast.makeText(Radio122558.this,
									"No track", Toast.LENGTH_SHORT);
								msg.show();
							}
						});
					}
				}
			}
				break;
			}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewLastBad(String uri)
	{
		if (uri != null)
		{
			if (!uri.equals(lastBadHtml))
				return true;
		}

		return false;
	}

	/**
	 * Saves the scroll position and current track whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * Keeps the share action only when shareActionShown is set; keeps the refresh action when
	 * needRefreshAction is set, and starts a deferred spinner now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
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

	/**
	 * Cancels any running info fetch, drops the service reference and stops the blink timer so no
	 * tick runs after destruction.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		titleBlinker.stop();

		super.onDestroy();
	}

	/**
	 * The share, refresh, stop and repeat entries count as handled here; the shuffle entries and
	 * unknown ids also go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.share:
		{
			// Playing text, if playing, +url, otherwise listening to + url
			String text = "";

			// Prefers the service's now-playing text, skipping the no-track string, and appends
			// the uri of a remote current item. Example: now playing "Tune" on a remote stream
			// gives the listening_to text for "Tune", a space, then the uri.
			if (audioService != null && audioService.hasTrack())
			{
				String playingTitle = audioService.getNowPlayingText();
				if (playingTitle != null && playingTitle.length() > 0 &&
						!playingTitle.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, playingTitle);

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null)
				{
					if (item1.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += item1.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = describeTrack(playlist.getCurrentItem());
			}

			// With nothing to describe, the share text names the app through defaultTitleIndex
			// instead.
			if (text.length() == 0)
				text = getString(R.string.listening_to,
					AppUtils.getAppName(this, defaultTitleIndex));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
		}
			break;

		case R.id.refresh:
		{
			// The scroll position is saved first so refreshTrackList restores it after the rebuilt
			// list arrives.
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
		}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
			setPlayOrder(order, null);
			handled = false;
		}
			break;

		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
			setPlayOrder(order, null);
			handled = false;
		}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else
				handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else
				handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else
				handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the manager to load the saved JSON if it is younger than maxDeltaMillis; the answer
	 * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistIfStale(long maxDeltaMillis)
	{
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.LOAD", null,
			this, Radio122558_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122558_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDeltaMillis);
		startService(intent);
	}

	/**
	 * Only expandable lists are checked: an EXPANDED status expands again, a SAVED status reloads
	 * the saved copy if older than 24 hours, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio122558_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Check for newest copy
				loadPlaylistIfStale(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from the live view at save time, so it survives
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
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

	/**
	 * Binds with a START intent carrying player type 3 unless bound or a bind is already pending,
	 * then registers receivers and syncs the controls; onServiceConnected completes the picture
	 * once the service is up.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent bindIntent =
				new Intent("com.mivorio.dev531981.app502656.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playbackConnection,
				Context.BIND_AUTO_CREATE);
		}

		registerReceivers();

		syncPlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds when bound or pending, unregisters receivers, and drops cached views so the next
	 * onStart looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio122558_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindPending)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}

		unregisterReceivers();

		trackTitleView = null;

		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * After the write-settings screen, continues to the storage-permission step only when the
	 * grant came through and both pending values are set; otherwise clears them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					setAsWithPermission(pendingRequestCode, pendingRingtoneType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the REQUEST_SET_* group passed to requestPermissions; an empty
	 * grantResults, as when the prompt is interrupted, counts as denied. The pending pair is
	 * cleared afterwards whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
}
