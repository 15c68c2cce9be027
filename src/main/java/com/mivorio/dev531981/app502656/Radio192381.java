/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, whose
 * local broadcasts update the play/pause buttons, seek bar, elapsed time and track title. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Radio192381_PlaylistManager, which hands results back through a static shared playlist plus a
 * local broadcast. The fields playlist and audioService are the shared state most methods read.
 * onStart must bind and register the receivers before any update can arrive, and onStop undoes
 * both. Context-menu actions cover caching, track-info dialogs, sharing, and setting ringtones
 * after the write-settings and storage permission steps.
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
 * Handles the control buttons' clicks and the row-click and row context-menu callbacks of
 * AudioListAdapter; refreshPlaylistView passes this activity to the adapter for all three roles.
 */
public class Radio192381 extends MivorioActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils.getStationId, and the share actions
   * use it to look up the app name for their fallback text.
   */
  int themeId = -1;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone action that is waiting on the
   * write-settings screen or the storage permission; -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the list position of the chosen track, taken from the context-menu item id, not a
   * RingtoneManager type; onActivityResult and onRequestPermissionsResult pass it to setRingtone
   * as the position. -1 means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  /**
   * Re-read from PodcastPreferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one already showing.
   */
  private Toast toast = null;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Background reconciliation of cache records; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * Tint for the play, pause and stop icons, the title and the time; applyThemeColor replaces the
   * starting value when the toolbar theme resolves or when a color is passed in.
   */
  private int accentColor = -536870913;
  private int musicControlsColor;
  private int accentColorDark = -536870913;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives;
   * onStart binds only while both are false, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set from the binder in onServiceConnected and set to null only in onDestroy, so between onStop
   * and the next connection it can still point at the service.
   */
  private AudioService audioService;
  /**
   * Filled when cacheConnection connects; while it is null, the cache actions fall back to
   * starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheConnected;
  /**
   * These flags gate the context-menu entries, and onContextItemSelected checks the same flag
   * again before acting, so a disabled entry does nothing even if its group id arrives.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = false;
  private boolean shareActionEnabled = false;
  private boolean blinkOn = false;
  /**
   * Both are consumed by whichever of onServiceConnected and refreshPlaylistView first sees a
   * playlist and a service together; autoPlayTrackIndex comes from the AutoPlayTrack extra, and -1
   * means none.
   */
  private boolean autoPlayOnStart;
  private boolean playlistExpandable;
  private int autoPlayTrackIndex = -1;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainedInstance;

  private static boolean firstLaunch = true;

  private Playlist playlist;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private AdLoader pendingLoad;

  /**
   * Content view of the info dialog (id 2), kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  /**
   * Text of the info dialog; onPrepareDialog hides each section whose string is null or empty. All
   * of these are saved in the instance state and restored in onCreate.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
  String trackInfoShoutcast, trackInfoDescription;
  /**
   * Track whose info is being fetched; it is non-null while dialog 3 is pending and is restored
   * after recreation, so the lookup can start again.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Stream URI that differsFromLastBadHtml compares against; a live stream with this URI skips the
   * remote lookup. It is volatile, so a write made on another thread is visible to the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops it.
   * If showRefreshItem runs first, startProgressWhenReady records the request so the menu expands
   * the item once it exists. needRefreshAction decides whether the menu keeps the refresh item at
   * all.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns AudioService broadcasts into UI updates; it is registered in onStart and unregistered in
   * onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about any other playlist are dropped, so playback of a different playlist never
      // moves these controls or changes this title.
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
        intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the extra is missing or names no PlaybackState, so the sender
        // must pass one of its constants by name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
        // Preparing already shows the pause button and resets the bar and time to zero; stopping
        // the blink timer leaves the time text visible rather than stuck in a hidden phase.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          if (blinkTimer != null && currentTimeView != null)
          {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          break;
        case Stopped:
        {
          // onStop clears seekBar, and this is the only branch that looks it up again; the other
          // branches skip the bar while the field is null.
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          updatePlayPauseButtons(false);
          if (blinkTimer != null && currentTimeView != null)
          {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          // The title is blanked unless it already shows the no-track message, which is kept.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
        }
        break;
        case Playing:
          // updatePlaybackUi refreshes the time and, while playing, schedules progressUpdater for
          // its one-second ticks.
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          if (blinkTimer != null && currentTimeView != null)
          {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
        break;
        case Paused:
          updatePlayPauseButtons(false);
          // While paused, the elapsed time blinks; Preparing, Stopped and Playing stop the timer
          // and make the time visible again.
          if (blinkTimer != null)
            blinkTimer.start();
          break;
        default:
          break;
        }
        // Rows are redrawn on every state change, so each row's playing or paused marking follows
        // the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position is the same kind of value progressUpdater gets from getPosition; it sets
          // both the bar and the formatted time, and without a bar only the text changes.
          int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no-track message. If the service is stopped and the
        // title is not already that message, the new text is blanked instead, so a stopped player
        // shows no stale title.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null)
        {
          if (audioService.getState() == AudioService.PlaybackState.Stopped)
          {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action))
      {
        // A null message leaves the title as it is.
        String errorText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
        if (errorText != null)
          setTrackTitle(errorText);
      }
    }
  }

  /**
   * Receives the ringtone service's success and error broadcasts; neither action changes anything
   * here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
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
   * Applies results from Radio192381_PlaylistManager. The playlist itself comes through
   * getSharedPlaylist, not through the intent, so a broadcast only signals that the static copy is
   * ready to read.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the field is replaced: true when the service has no playlist or holds
        // one that isSamePlaylist matches. Only then is the loaded copy handed to the service
        // below.
        boolean isPlayingThisPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // A loaded playlist always starts with repeat off and takes its shuffle mode from
        // getPlaylistMode, which prefers the stored preference.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio192381_PlaylistManager.getSharedPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncWithService carries the service's current track into the loaded copy before the
          // list shows it.
          syncWithService(playlist);
          refreshPlaylistView();

          // Saving right after a load hands this copy back to the manager through the shared slot
          // and a SAVE request.
          savePlaylist();
          if (isPlayingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          // The blink timer is restarted when the service holds this playlist in the paused state.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if ("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the manager reports that nothing was loaded, an expansion from the resource arrays
        // is started; its result comes back as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      }
      else if ("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as a load, except that no SAVE is sent here, because expandPlaylist already asked
        // the manager to save after expanding. The refresh indicator is collapsed whether or not a
        // playlist arrived.
        boolean isPlayingThisPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio192381_PlaylistManager.getSharedPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshPlaylistView();

          if (isPlayingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshItem();
      }
      else if ("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // A null status is ignored, and PlaylistStatus.valueOf throws for an unknown name. Only
        // ERROR_EXPANDING has an effect: it stops the refresh indicator.
        String statusName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING:
            hideRefreshItem();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache record of every playlist item with the files on disk and, when a service
   * is present, with its playback state, then redraws the list if any record changed. The activity
   * field must be set before execute, since doInBackground reads everything through it.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio192381 activity;

    @Override protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null)
      {
        // Both flags come from NetworkState: hasWifi gates every file-existence check below, and
        // hasCell gates the re-queuing of downloads.
        boolean hasWifi = NetworkState.isWifi();
        boolean hasCell = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          // Items are compared with the service's current item only when the service plays this
          // playlist; otherwise the comparison is against AudioItem.empty().
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // The loop checks isCancelled on each pass, so the cancel in onStop ends it between
          // items.
          for (int i = 0; i < trackCount && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null)
              continue;
            String uri = audioItem.uri;
            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
            if (activity.audioCacheService.isDownloaded(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached)
              {
                // fileExists is true only when on Wi-Fi, the record names a file and that file
                // exists under the cache path; in every other case an item flagged as cached loses
                // the flag.
                boolean fileExists = hasWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (!fileExists)
                {
                  activity.audioCacheService.setItemCached(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // A record marked DOWNLOADED but not flagged as cached is settled either way: it
                // is flagged cached if the file is found and reset to NONE if not, and both
                // outcomes count as a change.
                boolean fileExists = hasWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (fileExists)
                  activity.audioCacheService.setItemCached(uri, true);
                else
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // When downloads are allowed, a QUEUED item is queued again, but only if it is
              // downloadable and not a live stream.
              if (hasCell && state == CacheItem.CacheState.QUEUED)
              {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  activity.audioCacheService.enqueueDownload(audioItem.uri);
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
              {
                // A PLAYING or STREAMING mark left on an item the service is not currently playing
                // from this playlist is turned into STOPPED.
                if (!isPlayingThisPlaylist || !isCurrentAudioItem)
                {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // Runs whether or not the item is downloaded. The current item's record follows the
            // service: STREAMING or PLAYING while playing, PAUSED while paused. In any other state
            // the record is left alone and the loop moves on.
            if (isPlayingThisPlaylist && isCurrentAudioItem)
            {
              // keep current item in sync
              CacheItem.CacheState state;
              if (activity.audioService.isPlaying())
                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              else if (activity.audioService.isPaused())
                state = CacheItem.CacheState.PAUSED;
              else
                continue;
              activity.audioCacheService.setItemState(uri, state);
              changed = true;
            }
          }
        }
        else
        {
          // Without a service, only the file checks run; no playback states or queued downloads
          // are touched.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null)
              continue;
            String uri = audioItem.uri;
            if (activity.audioCacheService.isDownloaded(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached)
              {
                boolean fileExists = hasWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (!fileExists)
                {
                  activity.audioCacheService.setItemCached(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean fileExists = hasWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (fileExists)
                  activity.audioCacheService.setItemCached(uri, true);
                else
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return changed;
    }

    @Override protected final void onPostExecute(Object result)
    {
      // doInBackground's boolean arrives boxed; the list is redrawn only if something changed and
      // the task was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {}
  }

  /**
   * Each tick flips the time text between visible and invisible; the playback states decide when
   * the timer starts and stops.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        int vis = blinkOn ? View.VISIBLE : View.INVISIBLE;
        currentTimeView.setVisibility(vis);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it, such
   * as the dialog updates from track-info results, run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Looks up the time view lazily and does nothing while the view is absent from the layout.
   */
  private void setTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }
  /**
   * Ticks once a second while the service plays: it writes the position to the bar and the time
   * text, then posts itself again on whichever view exists. When playback stops, the next run
   * finds isPlaying false and the chain ends; a position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int secs = audioService.getPosition();
          if (secs != -1)
          {
            seekBar.setProgress(secs);
            String currentTime = TimeFormatter.format(secs);
            setTimeText(currentTime);
          }
          else
          {
            seekBar.setProgress(secs);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          int secs = audioService.getPosition();
          if (secs != -1)
          {
            String currentTime = TimeFormatter.format(secs);
            setTimeText(currentTime);
          }
          else
          {
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean isParentReachable()
  {
    // Checks reachability through the shared static ParentChecker with the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
      return getString(R.string.Radio192381_activity_title);
  }

  private static String getAnalyticsEventName()
  {
    // Lower-casing "Radio" gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Last text given to setTrackTitle; it is saved in the instance state and compared with the
   * no-track message by the broadcast receiver.
   */
  private String statusText;

  /**
   * Stores the text even when the view can't be found, so the value still survives recreation.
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
   * Order matters here. The controls stub is inflated before the buttons are looked up, the
   * instance state is restored before the playlist work reads showingTrackInfo, and then the
   * playlist is either requested from the manager or built in place.
   */
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio192381_activity_title);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      // Swaps the stub's layout for the radio controls before inflating; if nothing inflates, the
      // stub is hidden.
      musicControls.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID, the inflated controls keep the id given in their own layout.
      musicControls.setInflatedId(View.NO_ID);
      View controlsView = musicControls.inflate();
      if (controlsView == null)
        musicControls.setVisibility(View.GONE);
    }
    // The three buttons report to onClick, which also matches prev, next and the shuffle and
    // repeat indicators by id.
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

    // Local copy of the restored flag; it is also set when a track-info lookup was in flight, so
    // in either case the load below uses a max age of 0.
    boolean showingTrackInfo = false;

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1)
    {
      themeId = AppUtils.getStationId(this);
    }

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A restored pending item means dialog 3 was open; onPrepareDialog starts the lookup again
      // when the dialog is shown.
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        showingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring the title here keeps it on screen until the service reports again.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // If true, we are being restarted by a notification.
    boolean autoPlayFromNotification = false;

    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      autoPlayFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play is only wanted on a fresh start that did not come from the notification; an
    // activity that was recreated or started from the notification leaves playback as it is.
    autoPlayOnStart = savedInstanceState == null && !autoPlayFromNotification;

    // If the manager is already loading, this activity waits for its broadcast instead of starting
    // a second request.
    if (!Radio192381_PlaylistManager.isLoading(this))
    {
      final boolean isExpandable = Playlist.isExpandable(this, R.array.Radio192381_track_types, R.array.Radio192381_track_files);
      playlistExpandable = isExpandable;
      if (isExpandable)
      {
        needRefreshAction = true;
        // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0 when the track-info
        // dialog was showing or a lookup was pending.
        long interval = !this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
        loadPlaylistWithMaxAge(interval);
      }
      else
      {
        // A non-expandable playlist is built straight from the four resource arrays and shown at
        // once, with no round trip through the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192381/radio_playlist_30";
        builder = builder.fromResources(this,
            R.array.Radio192381_track_files,
            R.array.Radio192381_track_titles,
            R.array.Radio192381_track_descriptions,
            R.array.Radio192381_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id that expandPlaylist gives its template.
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // Only a fresh creation recomputes these flags; after recreation they come from the saved
      // state.
      if (savedInstanceState == null)
      {
        final boolean isExpandable = Playlist.isExpandable(this, R.array.Radio192381_track_types, R.array.Radio192381_track_files);
        playlistExpandable = isExpandable;
        needRefreshAction = isExpandable;
      }
      // Shows the refresh indicator again for an expansion that is still running from before.
      if (Radio192381_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }

    // The hardware volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Banner loading; onDelayedAdLoad repeats it later.
    AdManager.loadBanner(this, contentAd);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 asks applyThemeColor to take the color from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Builds the two dialogs this activity manages: 2 shows the collected track info, and 3 is the
   * spinner shown while a lookup runs. onPrepareDialog fills the contents or starts the lookup
   * each time either dialog is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: // show track info
      // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              // Both close paths clear showingTrackInfo, so the saved state no longer reports the
              // dialog as showing.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      break;
    case 3: // getting track info
      final ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Cancelling the spinner abandons the running lookup and removes dialog 3, so the next
          // showDialog(3) creates it anew.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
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
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  /**
   * The menu depends on flags set elsewhere. Share is shown as an action only when
   * shareActionEnabled and is removed otherwise. Refresh stays only while needRefreshAction holds,
   * and it is expanded here if an expansion started before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionEnabled)
    {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null)
      {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null)
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        showRefreshItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * If the menu isn't built yet, the request is remembered in startProgressWhenReady and carried
   * out by onCreateOptionsMenu; otherwise the item's action view is expanded now.
   */
  private void showRefreshItem()
  {
    startProgressWhenReady = refreshMenuItem == null;
    if (refreshMenuItem != null)
      MenuItemCompat.expandActionView(refreshMenuItem);
  }

  /**
   * Collapses the indicator and drops any request still waiting for the menu.
   */
  private void hideRefreshItem()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Each time the activity leaves the foreground, saves the list position, player state and
   * current track to the activity's own preferences.
   */
  @Override public void onPause()
  {
    super.onPause();

    saveScrollPosition();
    retainedInstance = false;
  }

  /**
   * Binds to AudioService and registers the three receivers once per start; the null checks keep a
   * receiver from being registered twice.
   */
  @Override public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      // start and bind to AudioService
      serviceBinding = true;
      // The START intent carries PLAYER_TYPE 3, the same value every other call here writes to
      // audioService.playerType.
      Intent startIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if it isn't running; the connection result arrives in
      // playerConnection.
      bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
      // The filter holds only CATEGORY_DEFAULT, so a broadcast matches only if it has no category
      // or just that one.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Refreshes from any service reference kept since the last connection; the new connection
    // refreshes again in onServiceConnected.
    updatePlaybackUi();
  }

  /**
   * Undoes onStart in reverse: saves an expandable playlist, cancels the cache task, unbinds,
   * unregisters the receivers and drops cached views.
   */
  @Override public void onStop()
  {
    super.onStop();

    // An expandable playlist is handed to the manager for saving unless the manager is already
    // saving.
    if (playlistExpandable && !Radio192381_PlaylistManager.isSaving(this))
      savePlaylist();

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // An established or pending connection is unbound. The binding flags are reset so onStart
    // binds again.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // The receivers go with the binding, so no broadcast reaches a stopped activity.
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached views are dropped so the next updates look them up again; updatePlaybackUi
    // rewrites the title only while trackTitleView is null.
    trackTitleView = null;
    seekBar = null;

    hideRefreshItem();
  }

  /**
   * Cancels any running lookup, forgets the pending track and the service, and stops the blink
   * timer before the base class tears down.
   */
  @Override public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
    blinkTimer.stop();

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Every key written here is read back in onCreate under the same name; renaming one side loses
    // that value silently.
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is saved only while the dialog shows; otherwise onCreate restores
    // 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View trackInfoContentView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoContentView != null)
      {
        trackInfoScrollY = trackInfoContentView.getScrollY();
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

  @Override protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed. An EXPANDED status starts a new expansion, SAVED
    // reloads the file with a one-day max age, and any other status leaves things as they are.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio192381_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is a ServiceBinder, whose serviceRef yields the AudioService instance.
      ServiceBinder sb = (ServiceBinder) service;
      audioService = (AudioService) sb.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();

      // Re-arms blinking for a service that is already paused on this playlist.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      if (playlist != null && audioService != null)
      {
        Playlist remotePlaylist = audioService.getPlaylist();
        // An empty service playlist counts as none; the handover also switches auto-play off.
        if (remotePlaylist == null || remotePlaylist.size() == 0)
        {
          // service has no playlist yet; give it ours
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else
        {
          // Adopting the service's object means the list and the service share one playlist, so
          // index changes made by the service show in the rows without copying.
          boolean syncPlaylist = playlist.isSamePlaylist(remotePlaylist);
          if (syncPlaylist)
          {
            // same playlist as the service's; use the service's copy
            playlist = remotePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(remotePlaylist);
          }
        }

        // Auto-play may start only when the service is stopped, or paused on another playlist; if
        // it is paused on this playlist, nothing starts. Either request is consumed even when it
        // can't start, so a later reconnection won't replay it.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
        if (autoPlayTrackIndex >= 0)
        {
          if (canAutoPlay)
            playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          if (canAutoPlay)
            playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only serviceBound is cleared; audioService keeps its reference.
      serviceBound = false;
    }
  };

  /**
   * On connection, merges this activity's cache file into the service's current one; disconnection
   * clears cacheConnected and pendingLoad.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder sb = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) sb.serviceRef.get();
      cacheConnected = true;
      audioCacheService.setCurrentFilename("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio192381_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheConnected = false;
      pendingLoad = null;
    }
  };

  /**
   * Plays a row: it sets the playlist index, hands the playlist to the service and starts the play
   * action with that index.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    // The item comes from the adapter, so nothing plays before refreshPlaylistView has set one or
    // when the adapter returns no item.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null)
    {
      // The service gets this playlist first, then a play intent with the index; starting the
      // service this way keeps it running past unbinding.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing the view makes updatePlaybackUi fetch the new now-playing title.
      trackTitleView = null;

      // An unbound activity binds with the play intent, and the connection then refreshes the UI.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Does nothing unless the service holds this playlist.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null)
    {
      if (isPlayingThisPlaylist())
      {
        String time;
        if (audioService.hasTrack())
        {
          // The title is pulled from the service only while trackTitleView is null; once it is
          // set, broadcasts keep it current.
          if (trackTitleView == null)
          {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }

          int secs = audioService.getPosition();
          if (secs != -1)
            time = TimeFormatter.format(secs);
          else
            time = "0:00";
          setTimeText(time);
          boolean isPlaying = audioService.isPlaying();
          // Starts the once-a-second progressUpdater chain while playing.
          if (isPlaying && currentTimeView != null)
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
        else
        {
          time = "0:00";
          setTimeText(time);
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Exactly one of play and pause is visible: pause shows only when playing is true and the
   * service holds this playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A null or empty message is ignored.
   */
  private void showToast(String message)
  {
    if (message == null || message.length() == 0)
      return;
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing the
   * dialog goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Below API 23 (M) no write-settings grant is needed, so the result there is always true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    return Settings.System.canWrite(this);
  }

  /**
   * Returns true when no TelephonyManager is available or the phone type is anything other than
   * PHONE_TYPE_NONE; the ringtone menu entry and setRingtone's ringtone check both rely on this
   * value.
   */
  private boolean isNonPhoneDevice()
  {
    TelephonyManager tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tmanager == null || tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only the three RingtoneManager types have a name; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int which)
  {
    int resId;
    switch (which)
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
      throw new IllegalArgumentException("Invalid type: " + which);
    }
    return getString(resId);
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
   * grant is now present, the stored action continues to the storage check; otherwise the pending
   * values are dropped.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1)
          ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
      }
      else
      {
        // user refused to allow writing settings; clear fields and
        // do nothing
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the item is valid, it is not
   * a live stream, and, for the ringtone type, the device passes isNonPhoneDevice. Each failure
   * shows a toast and stops. On success SetRingtoneService receives the item, the playlist folder
   * and the type.
   */
  private void setRingtone(int position, int which)
  {
    boolean isExternalStorageMounted = isExternalStorageMounted();
    if (isExternalStorageMounted)
    {
      AudioItem audioItem = null;
      if (playlist != null)
      {
        boolean valid = playlist.isValidIndex(position);
        audioItem = valid ? playlist.getItem(position) : null;
      }
      else
      {
        Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
        return;
      }
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)),
            Toast.LENGTH_LONG).show();
          return;
        }
        if (!isNonPhoneDevice() && which == RingtoneManager.TYPE_RINGTONE)
        {
          Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", which);
        startService(intent);
      }
      else
      {
        Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Each entry's group id selects the action in onContextItemSelected and its item id carries the
   * row position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info needs a non-null
   * item; the others need only a valid index and their enabled flag.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneMenuEnabled && isNonPhoneDevice())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Runs each time dialog 2 or 3 is shown: for 2 it copies the trackInfo fields into the views,
   * and for 3 it starts the lookup.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
    case 2: // show track info
      // Each optional section (artist, album, year, stream statistics, description) shows its
      // heading, divider line and text only when its string is non-empty; the title falls back to
      // a no-title message.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumView != null)
            albumView.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearView != null)
            yearView.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastView != null)
          {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionView != null)
          {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // restore the saved scroll position of the track info
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll runs after layout, when the content height is known and the
              // offset is not clamped.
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
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionView != null)
            descriptionView.setVisibility(View.GONE);
        }
      }
      break;
    case 3: // getting track info
      // Chooses how to fetch info for pendingTrackItem: live streams go to RemoteInfoTask unless
      // their URI equals lastBadHtml, assets are read through AssetInfoTask, and other items go
      // through StreamInfoTask.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          boolean gettingInfo = differsFromLastBadHtml(audioItem.uri);
          if (gettingInfo)
          {
            pendingTrackItem = audioItem;
            Radio192381TrackResolveListener listener = new Radio192381TrackResolveListener(this, audioItem);
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
          else
          {
            // A stream whose URI matches lastBadHtml is shown with empty info straight away.
            showTrackInfo(audioItem, StreamInfo.empty());
          }
        }
        else
        {
          pendingTrackItem = audioItem;
          TrackInfoCallback listener = new TrackInfoCallback()
          {
            @Override
            public void onTrackInfo(TrackInfo info)
            {
              // A null info yields empty fields, and an empty title falls back to the item's
              // title.
              String title = info != null ? info.title : "";
              String artist = info != null ? info.artist : "";
              String album = info != null ? info.album : "";
              String year = info != null ? info.year : "";
              trackInfoTask = null;
              pendingTrackItem = null;
              // The spinner is removed before dialog 2 is shown with the new values and its scroll
              // reset to the top.
              removeDialog(3);
              trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
              trackInfoArtist = artist;
              trackInfoAlbum = album;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = audioItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          if (audioItem.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try
            {
              String uri = audioItem.uri;
              String audioFolder = playlist != null ? playlist.folder : "Radio192381/radio_playlist_30";
              // Example: folder "Radio192381/radio_playlist_30" and uri "a.mp3" give
              // "Radio192381/radio_playlist_30/a.mp3"; a null or empty folder uses the uri alone.
              String assetName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
              task.execute(getAssets().openFd(assetName));
            }
            catch (IOException e)
            {
              // A failed openFd ends the lookup; the dialog removal and the toast are posted so
              // they run after onPrepareDialog returns.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null)
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    removeDialog(3);
                    Toast.makeText(Radio192381.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                  }
                });
            }
          }
          else
          {
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
        }
      }
      else
      {
        // With no pending item there is nothing to look up, so the spinner is dismissed with an
        // error toast, again posted.
        if (handler != null)
          handler.post(new Runnable()
          {
            public void run()
            {
              removeDialog(3);
              Toast.makeText(Radio192381.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
            }
          });
      }
      break;
    default:
      break;
    }
  }

  /**
   * Called with a lookup's result. The lookup fields are cleared at once, and the dialog work is
   * posted to the main-thread handler.
   */
  void showTrackInfo(final AudioItem track, final StreamInfo info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(3);
          String title, shoutcast, artist, album, year, description;
          // With real info, the title becomes the station title, a blank line, then the song title
          // if there is one. The statistics block lists online or offline status (status 0 means
          // offline), current and unique listeners, peak, maximum and bitrate, one per line.
          // Without info, only the title and description are filled.
          if (info != null && info != StreamInfo.empty())
          {
            String lineSeparator = System.getProperty("line.separator");
            title = info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator
                + info.getSongTitle() : track.title;
            String status = getString(info.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            shoutcast = status + lineSeparator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, info.bitrate);
            artist = "";
            album = "";
            year = "";
            description = track.description;
          }
          else
          {
            title = track.title;
            shoutcast = "";
            artist = "";
            album = "";
            year = "";
            description = track.description;
          }
          trackInfoTitle = title;
          trackInfoAlbum = album;
          trackInfoArtist = artist;
          trackInfoYear = year;
          trackInfoShoutcast = shoutcast;
          trackInfoDescription = description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBadHtml(track.uri);
        }
      });
  }

  /**
   * Example: with lastBadHtml null, any non-null URI differs; a null URI never does.
   */
  private boolean differsFromLastBadHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
   * to cancel and no item waits for its info.
   */
  static void resetTrackInfo(Radio192381 radio)
  {
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
  }

  /**
   * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
   * fields each time it is shown.
   */
  static void refreshTrackInfoViews(Radio192381 radio)
  {
  }

  /**
   * A new track's info is shown from the top.
   */
  static void prepareTrackInfoDialog(Radio192381 radio)
  {
    radio.trackInfoScrollY = 0;
  }

  /**
   * Remembers the action, then asks for confirmation. OK opens the system write-settings screen
   * for this package with request code 50; any other button or a cancel drops the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int type)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = type;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
          startActivityForResult(intent, 50);
          break;
        default:
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          break;
        }
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      listener,
      new DialogInterface.OnCancelListener()
      {
        @Override public void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  /**
   * If storage permission is already granted, it dispatches at once: request code 1, 2 or 3 picks
   * the ringtone type, and which is the row position. Otherwise it first shows a rationale dialog
   * when the system suggests one, or requests the permission directly. The answer arrives in
   * onRequestPermissionsResult under the same request code.
   */
  private void ensureStoragePermission(int requestCode, int which)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = which;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio192381.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
              break;
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            }
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request),
            listener, new DialogInterface.OnCancelListener()
            {
              @Override public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
      case 1:
        setRingtone(which, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(which, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Codes 1 to 3 continue the stored action only if the first result is a grant; an empty result
   * array does nothing. Other codes go to the base class. The pending values are cleared in every
   * case.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Order of precedence: the stored PLAYLIST_MODE preference, then the playlist's mode, then the
   * service's, then SEQUENTIAL. ShuffleMode.valueOf throws if the stored name matches no constant.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (saved != null)
      mode = Playlist.ShuffleMode.valueOf(saved);
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Writes the mode to the local playlist, the service's playlist and the preference (commit
   * writes synchronously), then shows a non-empty message as a toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Same pattern as setPlaylistMode: the service receives the mode through setRepeatMode, and the
   * preference key is REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Starts an expansion. A template with this activity's folder, id and modes goes into the
   * manager's shared slot, and the intent names the four resource arrays. SAVE_AFTER_EXPANDING
   * makes the manager write the result to Radio192381_playlist.json, and the answer comes back as
   * a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192381_PlaylistManager.class);

    // create a playlist that PlaylistManager can copy and expand
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio192381/radio_playlist_30";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio192381_PlaylistManager.setSharedPlaylist(builder.build());

    // tell PlaylistManager how we want the playlist expanded
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192381_track_files);
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192381_track_titles);
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192381_track_descriptions);
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192381_track_types);

    // tell PlaylistManager to save a copy of the expanded playlist
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192381_playlist.json");
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The indicator spins until hideRefreshItem runs on PLAYLIST_EXPANDED, ERROR_EXPANDING or
    // onStop.
    showRefreshItem();
  }

  /**
   * Asks the manager to load the saved JSON, passing the age limit in milliseconds;
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back.
   */
  private void loadPlaylistWithMaxAge(long milliseconds)
  {
    Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.action.LOAD", null, this, Radio192381_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192381_playlist.json");
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
    startService(intent);
  }

  /**
   * The manager reads the playlist from the shared slot, so the slot is set before the SAVE intent
   * is started.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.action.SAVE", null, this, Radio192381_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192381_playlist.json");
    Radio192381_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Named preference file for the shuffle and repeat modes. The list position uses getPreferences,
   * the activity's own file, so the two never share keys.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Creates the adapter on first use or gives the existing one the current playlist, restores the
   * scroll, then handles any pending auto-play.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192381);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreScrollPosition();
    // Auto-play runs here only when the service is already connected; otherwise onServiceConnected
    // handles it. Playback starts when the service is stopped, or paused on another playlist
    // (isNewPlaylist is true when the two match).
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
          playTrack(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
      }
      else if (autoPlayOnStart)
      {
        boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
          playTrack(0);
      }
      else
        return;
      // autoPlayOnStart is cleared once this check has run with a service present, even if nothing
      // started.
      autoPlayOnStart = false;
    }
  }

  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * -1 means take the primary color of the toolbar theme; if no theme resolves, accentColor keeps
   * its value. The dark variant starts as the accent and is replaced by the theme's secondary
   * color when a theme exists. Play, pause, stop, the title and the time are then tinted.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        accentColor = color;
      }
    }
    else
      accentColor = color;
    accentColorDark = accentColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null)
      playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null)
      pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(accentColor);
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(accentColor);
    ImageView stopImage = (ImageView) findViewById(R.id.stop);
    if (stopImage != null)
      stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * A header color of -1 leaves the controls' background unchanged. The action-bar color is always
   * passed to applyThemeColor, where -1 again means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int headerColor, int actionBarColor)
  {
    if (headerColor != -1)
    {
      musicControlsColor = headerColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(musicControlsColor);
    }
    applyThemeColor(actionBarColor);
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands the playlist over first, then starts the service at the playlist's current
        // index, or 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // Previous and next go through the service only while it holds this playlist; otherwise they
      // move the local index and redraw the list without playing.
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it counts as
      // OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
      default:
        break;
      }
    }
  }

  /**
   * The item id is the row position; -1 means the item isn't a row action, and it goes to the base
   * class. Each group below returns true once matched, even if its conditions then skip the
   * action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int which = item.getItemId();
    if (which != -1)
    {
      Intent intent;
      switch (item.getGroupId())
      {
      case 17: // stop selected track
        // Stop and pause act only on the row the service is currently playing from this playlist.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 16: // pause selected track
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18: // reset selected track
        // Reset rewinds the service when the row is its current track and clears the cached
        // progress to 0. For any other row only the cache record is cleared, which needs the cache
        // service.
        if (audioService != null && playlist != null)
        {
          boolean wasPlayingOrPaused = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getUri(which), 0);
            wasPlayingOrPaused = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getUri(which), 0);
            wasPlayingOrPaused = true;
          }
          if (wasPlayingOrPaused)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 15: // play selected track
      // Groups 15 and 14 both play the row.
      case 14:
        playTrack(which);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 13: // cancel download
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(which);
          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 12: // download to cache
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(which);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Without a bound cache service the download is requested by intent; otherwise it is
            // queued directly.
            if (audioCacheService == null)
            {
              intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
            {
              audioCacheService.enqueueDownload(audioItem.uri);
            }
          }
        }
        break;
      case 11: // download to cache and play
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(which);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Each download-and-play uses a fresh request code so its PendingIntent isn't merged
            // with an earlier one; a null PendingIntent shows an error.
            int requestCode = RequestCodes.next();
            PendingIntent intent2 = preparePendingDownloadIntent(requestCode, which, audioItem);
            if (intent2 != null)
            {
              if (audioCacheService != null)
                audioCacheService.startDownload(audioItem.uri, false, true, intent2);
              else
              {
                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", intent2);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 19: // delete from cache
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(which);
          if (audioItem != null)
          {
            if (audioCacheService == null)
            {
              intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            else
            {
              audioCacheService.deleteCache(audioItem.uri);
            }
          }
        }
        break;
      case 6: // show track info
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(which);
          if (track != null)
          {
            // The info is fetched when dialog 3 is prepared, using pendingTrackItem.
            pendingTrackItem = track;
            showDialog(3);
          }
        }
        break;
      case 1: // ringtone
        // Ringtone actions need the write-settings grant first, then storage permission; the row
        // position travels as which.
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
            ensureStoragePermission(1, which);
          else
            requestWriteSettingsPermission(1, which);
        }
        break;
      case 2: // notification
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
            ensureStoragePermission(2, which);
          else
            requestWriteSettingsPermission(2, which);
        }
        break;
      case 3: // alarm
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
            ensureStoragePermission(3, which);
          else
            requestWriteSettingsPermission(3, which);
        }
        break;
      case 4: // share
        if (shareMenuEnabled)
        {
          intent = null;
          Context context = this;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(which);
            if (audioItem != null)
            {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0)
              {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(context,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored; any other position plays that row.
    if (position >= 0)
    {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return;
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
    case R.id.refresh:
    {
      // Saves the list position before a manual refresh, so the reloaded list can scroll back to
      // it.
      saveScrollPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
    break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.shuffle_mode_on:
      // Shuffle items report not handled so the base class also sees them; repeat items do so only
      // when there is no playlist.
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        handled = false;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        handled = false;
      break;
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      break;
    case R.id.share:
    {
      // The share text is the service's now-playing text, unless it is the no-track message, plus
      // the URI of a remote current item. Without a service track it uses the playlist's current
      // item, and failing that a generic line with the app name.
      String text = "";
      if (audioService != null && audioService.hasTrack())
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
        {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote())
        {
          if (text.length() > 0)
            text += " ";
          text += currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (text.length() == 0)
      {
        text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
    }
    break;
    default:
      handled = false;
      break;
    }
    if (handled)
      return true;
    return super.onOptionsItemSelected(item);
  }

  /**
   * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", with the
   * URI appended after a space for a remote item. Without a title the URI alone is used. The
   * result is always wrapped in the listening_to format.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String trackText = "";
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
    {
      String artist = audioItem.artist;
      String album = audioItem.album;
      String year = audioItem.year;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      trackText = audioItem.title;
      if (hasArtist || hasAlbum || hasYear)
      {
        trackText += " (";
        if (hasArtist)
        {
          trackText += artist;
          if (hasAlbum)
            trackText += ", " + album;
          if (hasYear)
            trackText += ", " + year;
        }
        else if (hasAlbum)
        {
          trackText += album;
          if (hasYear)
            trackText += ", " + year;
        }
        else if (hasYear)
        {
          trackText += year;
        }
        trackText += ")";
      }
      if (audioItem.isRemote())
      {
        if (trackText.length() > 0)
          trackText += " ";
        trackText += audioItem.uri;
      }
    }
    else if (audioItem != null && audioItem.uri != null
        && audioItem.uri.length() > 0)
    {
      trackText = audioItem.uri;
    }
    return getString(R.string.listening_to, trackText);
  }

  /**
   * Restore the saved scroll position of the list view.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Defaults to the top row when nothing was saved.
      int firstVisiblePosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(firstVisiblePosition);
    }
  }

  /**
   * Save the scroll position of the list view, together with the player
   * state and current track of the playlist.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, as when no row is fully visible, is stored as 0.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION)
        firstVisiblePosition = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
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
   * Builds the PLAY intent that the cache service fires once the download ends: it names the row
   * index, playlist id, the manager's action prefix and the title, and carries its own
   * PendingIntent to reload Radio192381_playlist.json. Both PendingIntents get fresh request
   * codes, so neither replaces another.
   */
  private PendingIntent preparePendingDownloadIntent(int requestCode, int index, AudioItem audioItem)
  {
    final Playlist playlist = this.playlist;
    final String trackTitle = audioItem.title;
    Intent intent2 = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
        this, AudioService.class);
    intent2.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
    intent2.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
    if (playlist != null)
      intent2.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
    intent2.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192381_PlaylistManager.getActionPrefix());
    if (trackTitle != null && !trackTitle.isEmpty())
      intent2.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", trackTitle);
    Intent loadIntent = Radio192381_PlaylistManager.createLoadIntent(this, "Radio192381_playlist.json");
    PendingIntent loadPendingIntent = PendingIntent.getService(this,
        RequestCodes.next(), loadIntent, 0);
    intent2.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return PendingIntent.getService(this,
        requestCode, intent2, 0);
  }

  /**
   * Callers assign the field before calling, so this.playlist and the parameter are the same
   * object there. A service playlist that neither matches the field nor is the same playlist as
   * the argument stays untouched.
   */
  private void syncWithService(Playlist playlist)
  {
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(playlist))
            return;
          // carry the service's current track over to the new playlist
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the service's current item;
          // otherwise the item is searched for in the new playlist by identity, then by URI. An
          // index that isn't valid there, such as -1, leaves the playlist's index unchanged.
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = playlist.indexOf(currentItem);
              if (currentIndex == -1)
                currentIndex = playlist.indexOfUri(currentItem.uri);
            }
            else
              currentIndex = -1;
          }
          if (playlist.isValidIndex(currentIndex))
            playlist.setCurrentIndex(currentIndex);
        }
        // The player state is copied only when the service has a playlist; when both exist, the
        // service gets this playlist in every case.
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }
}
