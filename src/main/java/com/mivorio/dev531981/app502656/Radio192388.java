/*
 * Activity that lists radio tracks, plays them through a bound AudioService, manages downloads
 * through AudioCacheService and shows track info dialogs. onCreate builds the list from resource
 * arrays or asks Radio192388_PlaylistManager to load or expand it; the manager answers through
 * PlaylistManagerReceiver, which swaps in the new list and hands it to the service. onStart binds
 * the player and registers local receivers, and onStop unbinds, unregisters and saves expandable
 * lists. Service broadcasts drive the buttons, seek bar, time and title only while the service
 * holds this same list. Ringtone requests move through write-settings and storage permission
 * steps, held in pendingRingtoneType and pendingTrackIndex.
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
 * The activity is its own click, row click and row context menu listener, which is why refreshList
 * passes this three times when it creates the adapter.
 */
public class Radio192388
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int                   themeColor;
    private ImageButton           pauseButton;
    private ImageButton           playButton;
    private ImageButton           stopButton;
    /**
     * Filled by playerConnection once the service connects and set back to null only in onDestroy.
     * Almost every service call in this class checks it for null first, so a missing service
     * usually means the action is skipped.
     */
    private AudioService          audioService;
    private AudioServiceReceiver  audioServiceReceiver;
    private boolean               cacheConnected;
    private AudioCacheService     audioCacheService;
    private SetRingtoneReceiver   setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask       cacheUpdateTask;
    /**
     * -1 until onCreate looks it up with AppUtils.getStationId. The share paths pass it to
     * AppUtils.getAppName when they have no track text to share.
     */
    int           appId         = -1;
    protected RecyclerView        recycler;
    private MenuItem              refreshItem;
    private SeekBar               seekBar;
    /**
     * The list this activity shows. It is replaced by the service's own instance on connect when
     * both hold the same list, and by every list the manager loads or expands; the adapter and the
     * service are pointed at each new instance.
     */
    private Playlist              playlist;
    /**
     * True only on a fresh launch that did not come from the notification. The first auto-play
     * attempt, in playerConnection or refreshList, clears it so playback starts at most once per
     * launch.
     */
    private boolean               shouldAutoPlay;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, saved across
     * recreation, and compared with the no_track string to decide whether a stop clears the title.
     */
    private String                statusText;
    protected LinearLayoutManager layoutManager;
    private boolean               refreshPending;
    /**
     * Read by isNewHtml and carried across recreation under the LastBad7Html key. It is volatile,
     * so a value written on another thread is seen by the UI thread without further locking.
     */
    volatile String               lastFailedUrl;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType            playerType              = PlayerType.STREAM;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and null until then. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View                  trackInfoView;
    /**
     * The texts shown by dialog 2. The lookup paths write them, onPrepareDialog reads them, and
     * they are saved across recreation; a null or empty value hides that section, except the
     * title, which falls back to a placeholder.
     */
    String                        trackTitle;
    String                        trackAlbum;
    String                        trackArtist;
    String                        trackYear;
    String                        trackShoutcast;
    String                        trackDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog to
     * start the lookup, cleared when the lookup reports back or is cancelled, and saved as a
     * Parcelable under GettingTrackInfo.
     */
    AudioItem                     pendingTrackItem;
    /**
     * Vertical scroll offset of dialog 2. It is reset to 0 for each new result, applied after
     * layout by onPrepareDialog, and captured from the live view in onSaveInstanceState.
     */
    int                           trackInfoScrollY;
    /**
     * The running lookup, if any. The progress dialog's cancel listener and onDestroy cancel it,
     * and every result path sets it to null before posting its dialog work.
     */
    TrackInfoTask                 infoTask;
    /**
     * True while dialog 2 should be showing. onPrepareDialog fills the dialog only when it is set,
     * and both ways of closing the dialog clear it.
     */
    boolean                       showingTrackInfo;
    private Toast                 toast                   = null;
    /**
     * Colour for the play, pause and stop icons and the title and time text. It keeps this
     * starting value until applyThemeColor finds a theme colour or is given one by
     * onToolbarSwatchReady.
     */
    private int                   primaryColor            = 0xDFFFFFFF;
    private int                   secondaryColor          = 0xDFFFFFFF;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean               retaining;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds again
     * while it is false.
     */
    private boolean               serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds. It keeps onStart from binding a second
     * time while a connection is still on its way.
     */
    private boolean               bindRequested = false;
    /**
     * Whether the resource arrays describe a list the manager must expand. It decides whether the
     * list is loaded, saved and refreshed through the manager, and it is saved across recreation.
     */
    private boolean               playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean               refreshNeeded;
    /**
     * These flags gate both the matching context menu entries and the handling of a chosen entry
     * in onContextItemSelected, so a flag that is false hides the entry and also ignores it.
     */
    private boolean               canSetRingtone = false;
    private boolean               canSetNotification = false;
    private boolean               canSetAlarm = false;
    private boolean               canShareAction = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the bar or removed from
     * the menu.
     */
    private boolean               showShareAction = false;
    /**
     * Visibility the blink tick applies next: true shows the time text, false hides it.
     */
    private boolean               blinkOn = false;

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". Named items also get their uri appended.
     * Without a title the uri alone is used, and a null item gives an empty string. The result is
     * always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            // A null or empty title sends the item to the uri-only branch below, where the artist,
            // album and year are ignored.
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // Only remote items get the uri, so a named local item yields just the title part.
                // Example: remote "Song" with no tags and uri "u" gives "Song u" before wrapping.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * These codes serve twice: as permission request codes and as the ringtoneType values passed
     * to checkAndSetRingtone and requestWriteSettings. onRequestPermissionsResult switches on the
     * same three values.
     */
    private static final int PERMISSION_REQUEST_TO_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_TO_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_TO_SET_ALARM = 3;

    /**
     * -1 in either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int RINGTONE_REQUEST = 50;

    /**
     * Takes one of the PERMISSION_REQUEST_TO_SET_* codes, not a RingtoneManager type. The same
     * code is used as the permission request code, so onRequestPermissionsResult can tell which
     * sound was asked for. It becomes a RingtoneManager type only once the storage permission is
     * held.
     */
    private void checkAndSetRingtone(int ringtoneType, int trackIndex)
    {
        // The pending pair is kept while a dialog or permission prompt is open, so the answer can
        // be matched to the track that was chosen. Every path that ends the request resets both to
        // -1.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // With the storage permission already held, the code skips both prompts and sets the sound
        // at once through the switch below.
        if (PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                                                                    Manifest.permission
                                                                                                        .WRITE_EXTERNAL_STORAGE))
        {
            // When the platform asks for a rationale, the request waits for the user to confirm;
            // declining or cancelling drops it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog routes OK and Cancel to this one listener and tells them apart
                // by which; a back press goes to the cancel listener instead.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  // pendingRingtoneType still holds the
                                                  // PERMISSION_REQUEST_* code here, so it works as the
                                                  // request code just like the direct request below.
                                                  ActivityCompat.requestPermissions(Radio192388.this,
                                                                                    new String[]{
                                                                                        Manifest.permission
                                                                                            .WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRingtoneType);
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                              {
                                                  pendingRingtoneType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }

            // Returns with the pending pair still set. onRequestPermissionsResult reads
            // pendingTrackIndex and then clears both.
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneType);
            return;
        }

        // Codes other than 1 to 3 fall to default and set nothing, but the pending pair is still
        // cleared.
        switch (ringtoneType)
        {
            default:
                break;

            case PERMISSION_REQUEST_TO_SET_RINGTONE:
            {
                // Worked example: code 1 becomes RingtoneManager.TYPE_RINGTONE here, because
                // setRingtone and getRingtoneTypeName accept only RingtoneManager types and throw
                // for the raw request codes.
                ringtoneType = RingtoneManager.TYPE_RINGTONE;

                setRingtone(trackIndex, ringtoneType);
                break;
            }
            case PERMISSION_REQUEST_TO_SET_NOTIFICATION:
            {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;

                setRingtone(trackIndex, ringtoneType);
                break;
            }
            case PERMISSION_REQUEST_TO_SET_ALARM:
            {
                ringtoneType = RingtoneManager.TYPE_ALARM;

                setRingtone(trackIndex, ringtoneType);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON list, with expiryMS as the maximum age.
     * onCreate passes 0 or one day and onRestart one day. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expiryMS)
    {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.action.LOAD", null,
                                   this, Radio192388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192388_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMS);
        startService(intent);
    }

    /**
     * Bound in onStart and, when needed, in playTrack; unbound in onStop. All the list hand-over
     * and auto-play logic for a new binding runs in onServiceConnected.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The service comes out of the binder's serviceRef; the checks below allow for
            // audioService being null after this cast.
            ServiceBinder binder = (ServiceBinder) service;
            Radio192388.this.audioService = (AudioService) binder.serviceRef.get();
            Radio192388.this.serviceBound = true;
            // Refreshes title, time and buttons now that the service is known. It does nothing
            // unless the service already holds this list.
            updateNowPlaying();
            // A paused service should blink the elapsed time, just as a Paused broadcast would.
            if (Radio192388.this.audioService != null && isPlayingThisPlaylist())
            {
                if (Radio192388.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }
            // Hand-off on connect. An empty service takes this list. A service holding the same
            // list keeps its own instance, and the activity and adapter switch to it, so index and
            // state changes are seen on both sides. A service on a different list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // 3 is the value every service hand-over in this class uses, the same number
                    // sent as PLAYER_TYPE in the START and play intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over shouldAutoPlay. Both are cleared so a
                // later reconnect does not restart playback.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy sets it to
            // null.
            Radio192388.this.serviceBound = false;
        }
    };

    /**
     * Fills audioCacheService and cacheConnected when the cache service connects. While
     * audioCacheService is null, the download actions in onContextItemSelected send intents to the
     * service instead of calling it directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The shared cache file name is set before the activity's own cache file is merged in.
            Radio192388.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Radio192388.this.cacheConnected = true;
            Radio192388.this.audioCacheService.setCurrentFilename("audio_cache.dat");
            // Merging is done by the cache service after it has been told the shared file name on
            // the line above, so the order of these two calls matters.
            Radio192388.this.audioCacheService.loadAndMerge("Radio192388_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Radio192388.this.cacheConnected = false;
        }
    };

    /**
     * Registered with the LocalBroadcastManager in onStart and removed in onStop, so it only runs
     * while the activity is started.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service's list is this activity's list, so the
            // controls here follow only playback of this list. While unbound, nothing is updated.
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        // Blinking may have left the time view INVISIBLE, so the Playing,
                        // Preparing and Stopped states all stop the timer and show the view again.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again here, because onStop sets the field back
                        // to null.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The no-track message stays on screen; any other title is cleared on
                        // stop.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Pause only swaps the buttons and starts the blink; the time text keeps
                        // its last value.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing takes the title straight from the service instead of
                            // waiting for a NOW_PLAYING_TEXT_CHANGED broadcast.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Without a seek bar only the time text changes. A missing position extra reads as 0.
            if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action))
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
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Non-empty text that arrives while
                // stopped is blanked, unless the no-track message is showing.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }
            // Track changes need no work here; the title and rows change on the other broadcasts.
            if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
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

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Receives the manager's answers to the LOAD, EXPAND and SAVE intents this activity sends. A
     * loaded or expanded list replaces the playlist field and goes to the service; a missing saved
     * list starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // mustPlay is decided before the playlist field is replaced, so the service list is
            // compared with the list the activity had until now.
            if ("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean mustPlay = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Example: a service with no list, or one still on the old copy of this list,
                    // is given the new list below; a service on another list keeps it.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        mustPlay = true;
                    }
                }

                // Repeat is reset to OFF on every load; shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded list in a static slot, which is read here after its
                // broadcast. A null slot skips the whole update.
                Playlist freshPlaylist = Radio192388_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list, keeping its position, before the rows are
                    // rebuilt. The list is saved last, so the saved copy carries the merged index
                    // and playback state.
                    mergeServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();
                    if (mustPlay)
                    {
                        // setPlaylist is called again here after the merge, so the service holds
                        // the same instance that was just saved.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap, title, time and buttons are refreshed, and a paused service
                    // on this list starts the blink again.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (Radio192388.this.blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No saved list could be loaded, so the list is expanded again from the resource
                // arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same as the loaded case, except nothing is saved here, because refreshPlaylist
                // already asks the manager to save after expanding.
                boolean mustPlay = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        mustPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Radio192388_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    if (mustPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            }
            else if ("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws on a status that is not a PlaylistStatus name. Only an expansion
                // error stops the refresh spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored.
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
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

    /**
     * Hands the new playlist to the audio service, keeping the track the service is on
     * when the service already holds the same tracks.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service. A service with no list yet gets newPlaylist as
        // is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Both callers pass the playlist field, so this compares the service list with the
                // list being merged. When they already match, only the playback state is copied.
                if (servicePlaylist.matches(playlist) == false)
                {
                    // A service playing some other list keeps it: the method returns without
                    // calling setPlaylist.
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }
                    // The service index is trusted only if the item at that index is still the
                    // item the service is on. Otherwise the current item is looked up in the new
                    // list, first as an item and then by its uri. -1 means not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                                                    audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Worked example: the service was on index 4, but after a reload that
                            // row holds another item; its item is found at index 6 of the new
                            // list, so newPlaylist moves to 6.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the rows of the new list show the service's play, pause
                // or stop state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with a service that has no list, or one on the same list, so the service
            // ends up holding newPlaylist either way.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Yields "radio_event": "Radio" lower-cased, plus the suffix.
     */
    private static String getAnalyticsEvent()
    {
        String event = "Radio";
        event = event.toLowerCase() + "_event";
        return event;
    }

    /**
     * Starts a fresh expansion of the list from the resource arrays through the manager. The
     * result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast; both handlers stop the
     * spinner started at the end of this method.
     */
    private void refreshPlaylist()
    {
        // Expansion starts from an empty list shell, which is registered with the manager before
        // the EXPAND intent is sent.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio192388_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id string is the same one onCreate uses; keep both in step.
        builder.folder = "Radio192388/radio_playlist_33";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the list id, the same id onCreate gives the resource-built list, so
        // lists made by either path carry the same identity.
        builder.id = this.getClass().getName();
        Playlist newList = builder.build();
        // The empty shell goes into the manager's static slot, which the PLAYLIST_EXPANDED handler
        // later reads back.
        Radio192388_PlaylistManager.setCurrentPlaylist(newList);

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio192388_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio192388_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio192388_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio192388_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192388_playlist.json");
        // Saving is requested here, which is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet, the spinner request is held in refreshPending.
        startRefreshAnimation();
    }

    /**
     * The order is: the saved PLAYLIST_MODE preference, then the list's mode, then the service's
     * mode, then SEQUENTIAL. Example: with no preference and no list but a bound service, the
     * service's mode is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name;
        // in this class only setShuffleMode writes the key, using name().
        Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads the index that saveListPosition writes; 0 when nothing is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored index is the first fully visible row, so the list reopens with that row
            // at the top of the view.
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
    }

    /**
     * Without a recycler nothing happens, not even auto-play. The adapter is created once; later
     * calls only swap its playlist.
     */
    private void refreshList()
    {
        if (recycler == null)
        {
            return;
        }
        if (recycler.getAdapter() == null)
        {
            // The adapter gets this activity as its three listeners, the current list and the
            // radio row layout.
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192388));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored each time the rows are rebuilt, including after every
        // load or expansion.
        restoreListPosition();
        // Auto-play fires here only when the service is stopped, or paused on a different list;
        // in any other state nothing is played. autoPlayTrack is cleared either way, and
        // shouldAutoPlay is cleared whenever a request was considered.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (same == false)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (same == false)))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, and with a list its player state and current index, in
     * the activity's own preferences; restoreListPosition reads the row back. It is called on
     * every pause and before a manual refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible. It is stored as 0, so the restore scrolls to the
            // top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // playbackState must not be null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no track was requested. It is set from the AutoPlayTrack extra in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets up the controls and the list view, restores saved state, then gets the list in one of
     * three ways: a load through the manager, a build straight from resources, or a wait for a
     * manager that is already busy. Playback does not start here, because audioService is still
     * null in a new instance; it starts once the service connects or the list arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This local is separate from the field. It also turns true when a track-info lookup was
        // pending, which shortens the playlist max age below.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192388_activity_title);
        // The controls stub is replaced by radio_controls, and the button lookups below then find
        // the play, pause and stop views in it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because setHasFixedSize is called without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 means the app id has not been looked up yet.
        if (appId == -1)
        {
            // Looked up once per instance; the station id later feeds the app name used in share
            // text.
            appId = AppUtils.getStationId(this);
        }
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key is spelled "LastBad7Html" in both onSaveInstanceState and here; change them
            // together.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // Read back as a Parcelable, so AudioItem must stay Parcelable for this key to
            // restore.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Spinner and refresh-menu flags are restored so onCreateOptionsMenu can rebuild the
            // refresh item and restart its animation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The default -1 means no track was requested when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch that did not come from the notification.
        // Recreation and notification taps keep whatever is playing.
        shouldAutoPlay = savedInstanceState == null && fromNotification == false;

        // While the manager is busy, nothing is loaded or built here. The list then comes through
        // PlaylistManagerReceiver, and the spinner is shown if an expansion is running.
        if (Radio192388_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192388_track_types,
                                                            R.array.Radio192388_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                long refreshTimeout;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A zero max age is passed instead
                // when the track-info dialog was showing, or its lookup was pending, before
                // recreation.
                if (this.showingTrackInfo || showingTrackInfo)
                {
                    refreshTimeout = 0;
                }
                else
                {
                    refreshTimeout = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(refreshTimeout);
            }
            else
            {
                // A list that cannot be expanded is built straight from the resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192388/radio_playlist_33";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio192388_track_files,
                                                                                 R.array.Radio192388_track_titles,
                                                                                 R.array.Radio192388_track_descriptions,
                                                                                 R.array.Radio192388_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // This list is never saved through the manager, because onStop saves only
                // expandable lists.
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192388_track_types,
                                                                R.array.Radio192388_track_files);
                // On recreation, playlistExpandable and refreshNeeded come from the saved state
                // instead.
                refreshNeeded = playlistExpandable;
            }
            if (Radio192388_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Display rotation read in onCreate; -1 remains when no display is returned.
     */
    private int rotation = -1;

    /**
     * Used by showTrackInfo and the lookup paths in onPrepareDialog for every dialog change that
     * follows a result.
     */
    private final Handler handler = new Handler();

    /**
     * True for a non-null uri that differs from lastFailedUrl; a null uri never counts as new.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = html != null && html.equals(lastFailedUrl) == false;
        return newHtml;
    }

    /**
     * Same pending contract as checkAndSetRingtone: the type is a PERMISSION_REQUEST_* code, and
     * onActivityResult picks up the pair when the settings screen returns.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,
                                int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the user can
                        // let this app change system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must be the application id, or the settings
                        // screen opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        // onActivityResult gets RINGTONE_REQUEST however the screen was left, and
                        // checks access itself instead of reading the result code.
                        startActivityForResult(intent, RINGTONE_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener,
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Builds a two-button dialog. OK and Cancel share one listener that tells them apart by the
     * which argument, while a back press or an outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private boolean isPlayingThisPlaylist()
    {
        // False while unbound or before a list exists. Every check that gates a service command
        // goes through here.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The list index moves before the adapter lookup, so the list keeps the chosen index even with
     * no service bound. Requires recycler, which onCreate sets.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // A null adapter or a null item ends the call here, after the list index has already
        // moved, and nothing is sent to the service.
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null)
        {
            // Copied to a local so every check and call below uses the same reference.
            AudioService audioService = this.audioService;
            if (audioService != null)
            {
                // The service gets this list before the play intent, so TRACK_INDEX refers to a
                // row of this list even if the service was playing another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // When unbound, the service is bound with this same play intent, track index
                // included.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // updateNowPlaying writes the title only while titleView is null. Clearing it here
                // lets the next update show the new track's title.
                titleView = null;
                if (serviceBound == false)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Here ringtoneType is a RingtoneManager type, and getRingtoneTypeName throws for anything
     * else. Checks run in order: storage, list, index, live stream, phone.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Worked example: without a mounted card every request ends here with a toast naming the
        // sound, such as the ringtone string for TYPE_RINGTONE.
        if (isStorageMounted() == false)
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        // An out-of-range index leaves selectedItem null, which ends in the could-not-get-item
        // toast.
        if (playlist.isValidIndex(trackIndex))
        {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to use as a sound.
        if (selectedItem.type.isLiveStream())
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        else if (isPhoneCapable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The actual work is done by SetRingtoneService, which gets the item, the list folder and
        // the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Before Android M there is no runtime check, and writing is taken as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device
        // out.
        boolean isPhone = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only is treated as not
        // mounted.
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state);
        return storageMounted;
    }

    /**
     * A row tap plays that row at once through playTrack, whatever list the service was holding.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu entries carry the action in the group id and the list position in the item id,
     * and onContextItemSelected reads them back that way. Every group id must therefore be
     * distinct. Menu.FIRST is 1, so these come to 1, 6, 2, 3 and 4.
     */
    private static final int RINGTONE_ITEM = Menu.FIRST;
    private static final int CONTEXT_MENU_TRACK_INFO = Menu.FIRST + 5;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ITEM = Menu.FIRST + 1;
    private static final int CONTEXT_MENU_ALARM_SOUND_ITEM = Menu.FIRST + 2;
    private static final int CONTEXT_MENU_SHARE_ITEM = Menu.FIRST + 3;

    /**
     * Values 11 to 19 sit above the Menu.FIRST based ids, so no two actions share a group id.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TRACK_ENQUEUE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_RESUME = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_TRACK_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                   int position)
    {
        // Only a valid index gets menu entries, and the track info entry also needs an item at
        // that index.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setRingtone.
            if (canSetRingtone && isPhoneCapable())
            {
                menu.add(RINGTONE_ITEM, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareAction)
            {
                menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, all matched by view id;
     * a null view is ignored.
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
                    // The service takes this list even if it was on another one, so Play always
                    // switches playback to this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Worked example: with the service on another list, pressing next twice from
                    // index 0 moves the local index to 2, and Play then starts row 2.
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go straight to the service, even when it is playing another
                    // list.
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
                // When the service is on this list, the service moves. Otherwise only the local
                // index moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    // Here only the local index moves; the service picks it up when Play sends it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; the toast names the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // The current repeat mode is read from the list, and taken as off without one
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
                                                                                          : Playlist.RepeatMode.OFF;
                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode)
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the list position set in onCreateItemContextMenu. -1 goes to the
        // superclass.
        final int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_ITEM:
                {
                    // A disabled entry still reaches the final return true, so the click counts as
                    // handled.
                    if (!canSetRingtone)
                    {
                        break;
                    }
                    // With write-settings access the storage permission check comes next. Without
                    // it, the settings screen is requested first and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        checkAndSetRingtone(PERMISSION_REQUEST_TO_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_TO_SET_RINGTONE, position);
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM:
                {
                    if (!canSetNotification)
                    {
                        break;
                    }
                    if (canWriteSettings())
                    {
                        checkAndSetRingtone(PERMISSION_REQUEST_TO_SET_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_TO_SET_NOTIFICATION, position);
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND_ITEM:
                {
                    if (!canSetAlarm)
                    {
                        break;
                    }
                    if (canWriteSettings())
                    {
                        checkAndSetRingtone(PERMISSION_REQUEST_TO_SET_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_TO_SET_ALARM, position);
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE_ITEM:
                {
                    if (!canShareAction)
                    {
                        break;
                    }
                    // sendIntent stays null after any failure, and then only the error toast is
                    // shown.
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // The share text is built from the chosen row's item, not from what
                            // the service is playing.
                            String nowPlaying = nowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null)
                        {
                            pendingTrackItem = currentItem;
                            // showDialog(3) leads to onPrepareDialog, which starts the lookup for
                            // pendingTrackItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem currentItem = this.playlist.getItem(position);
                        // Live streams and items that cannot be downloaded are skipped without a
                        // message, and true is still returned.
                        if (currentItem != null && currentItem.isDownloadable() && currentItem.type.isLiveStream() == false)
                        {
                            // Two request codes are drawn so the play and load PendingIntents stay
                            // distinct.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = currentItem.title;
                            // The play request carries the track index, list id, manager prefix
                            // and a load intent, and goes to the cache service wrapped in a
                            // PendingIntent.
                            Intent autoPlayIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                                               this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (p != null)
                            {
                                autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio192388_PlaylistManager.getPrefix());
                            if (title != null && title.isEmpty() == false)
                            {
                                autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            // The load intent is wrapped in a PendingIntent of its own and carried
                            // as an extra inside the play intent.
                            Intent loadIntent = Radio192388_PlaylistManager.buildLoadIntent(this,
                                                                                             "Radio192388_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent nextTrackIntent = PendingIntent.getService(this, requestCode,
                                                                                     autoPlayIntent, 0);
                            if (nextTrackIntent != null)
                            {
                                // With the cache service bound the call is direct. Otherwise the
                                // same download is started through an intent with the autoplay
                                // extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(currentItem.uri, false, true, nextTrackIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                                    nextTrackIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                    .LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_ENQUEUE:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null && currentItem.isDownloadable() && currentItem.type.isLiveStream() == false)
                        {
                            // Same split as the download-and-play case, without autoplay.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(currentItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs a bound cache service; there is no intent path.
                    if (this.playlist != null && audioCacheService != null)
                    {
                        final AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null)
                        {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(currentItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_RESET_POSITION:
                {
                    if (this.audioService != null && playlist != null)
                    {
                        boolean updateState = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                        // On the service's own list the player is reset before the stored position
                        // is zeroed. On any other list only the stored position is zeroed, and
                        // only when the cache service is bound.
                        if (sameList && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updateState = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                updateState = true;
                            }
                        }
                        // Rows are redrawn only when something changed.
                        if (updateState)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PAUSE:
                {
                    if (this.audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                        // Pause and stop apply only when the service is on this list and the index
                        // is editable.
                        if (sameList && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP:
                {
                    if (this.audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                        if (sameList && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RESUME:
                case CONTEXT_MENU_PLAY:
                {
                    // Resume and play both go through playTrack.
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                default:
                {
                    // Groups not listed here go to the superclass, and its result is returned.
                    return super.onContextItemSelected(item);
                }
            }
            // Every listed group returns true, even when its checks left it doing nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        // Back from the write-settings screen, the stored request resumes only if access is now
        // granted; otherwise it is dropped.
        if (requestCode == RINGTONE_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both values must still be set; -1 in either means the request was already
                // dropped.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    checkAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding, so an onStart before the connection arrives does
        // not bind twice. onStop clears both flags after unbinding.
        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            // The START intent is used only for binding here; BIND_AUTO_CREATE creates the service
            // if it is not already running.
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered here once and unregistered in onStop, where its field goes
        // back to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs last, so a service that is already connected refreshes the title at once; before
        // binding it does nothing.
        updateNowPlaying();
    }

    /**
     * The manager is given the list before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.action.SAVE", null,
                                   this, Radio192388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192388_playlist.json");
        Radio192388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable lists are saved on every stop unless the manager is still saving.
        if (playlistExpandable)
        {
            if (Radio192388_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }
        // With the task cancelled, onCancelled runs instead of onPostExecute, so no redraw
        // follows.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || bindRequested)
        {
            // The connection is released even when only a bind was requested, because bindService
            // registers the connection at the time of the call.
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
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

        // The views are looked up again after a restart; clearing titleView also lets
        // updateNowPlaying rewrite the title.
        titleView = null;
        seekBar = null;
        // Stopping also clears refreshPending, so a menu built later does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on restart. EXPANDED re-expands, SAVED reloads with
        // a one-day max age (86,400,000 ms), and any other status does nothing.
        if (playlistExpandable)
        {
            // The ad refresh happens only for expandable lists, on this same path.
            AdManager.refresh();
            PlaylistStatus status = Radio192388_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Dialog ids: 2 is the track info dialog and 3 the progress dialog of a lookup. The helper
     * classes call removeDialog(3) and showDialog(2) with the same numbers, so these values must
     * not change alone.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Runs before each showing of a managed dialog, after onCreateDialog has built it the first
     * time. For dialog 2 it copies the track fields into trackInfoView; for dialog 3 it starts the
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each optional section is shown with its heading and divider only when its text
                // is non-empty; otherwise all three are hidden together.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String title;
                        // Unlike the other sections, the title line is always shown: without a
                        // title it reads track_has_no_title.
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            title = trackTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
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
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The lookup starts here, so each showDialog of this id begins a new lookup for
                // pendingTrackItem. Without an item the dialog is removed right away.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    // Live streams use a remote lookup, while other items read their tags from an
                    // asset file or from the stream uri.
                    if (trackItem.type.isLiveStream())
                    {
                        // A live uri equal to lastFailedUrl is not fetched again; empty info is
                        // shown instead.
                        if (isNewHtml(trackItem.uri) == false)
                        {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                        else
                        {
                            this.pendingTrackItem = trackItem;
                            TrackDownloadListener trackInfoListener = new TrackDownloadListener(this, trackItem);
                            // The task is kept in infoTask so that the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                    else
                    {
                        this.pendingTrackItem = trackItem;
                        TrackInfoCallback trackInfoListener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // Cleared first, so a cancel arriving from now on finds no task to
                                // cancel.
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    // UI work goes through handler, which was created with the
                                    // activity and runs on its thread.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            TrackInfo tags = info;
                                            // The tag title wins, with the playlist title as the
                                            // fallback. Missing tags leave artist, album and year
                                            // empty.
                                            if (tags != null && tags.title != null && tags.title.length() > 0)
                                            {
                                                trackTitle = tags.title;
                                            }
                                            else
                                            {
                                                trackTitle = trackItem.title;
                                            }
                                            trackArtist = tags != null ? tags.artist : "";
                                            trackAlbum = tags != null ? tags.album : "";
                                            trackYear = tags != null ? tags.year : "";
                                            trackShoutcast = "";
                                            trackDescription = trackItem.description;
                                            // Each new result starts at the top of the dialog.
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            infoTask = assetInfoTask;

                            try
                            {
                                String uri = trackItem.uri;
                                // Without a list, the folder falls back to the same path onCreate
                                // gives its builders.
                                String folder = this.playlist != null ? this.playlist.folder : "Radio192388/radio_playlist_33";
                                // Assets are opened relative to the list folder. For example,
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
                                // empty folder leaves the uri as is.
                                if (folder != null && "".equals(folder) == false)
                                {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // lands in the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // The lookup ends and only the progress dialog is removed; no
                                // error message is shown.
                                infoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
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
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Used for live streams. Artist, album and year are always cleared, and the shoutcast block
     * holds the stream figures.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamInfo tagInfo)
    {
        // Both fields are cleared on the caller's thread right away; the views change later, when
        // the handler runs the posted work.
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // Compared by reference with the empty marker. In either case only the item
                    // title is shown.
                    if (tagInfo == null || tagInfo == StreamInfo.empty())
                    {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }
                    else
                    {
                        String end = System.getProperty("line.separator");
                        if (tagInfo.getSongTitle().length() > 0)
                        {
                            // For example, title "Jazz" and name "Station" give "Jazz", a blank
                            // line, then "Station".
                            trackTitle = item.title + end + end + tagInfo.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online.
                        shoutcastText = getString(tagInfo.status != 0 ? R.string.metadata_status_online : R
                            .string
                            .metadata_status_offline);
                        // Worked example: a non-empty result with a non-zero status gives five
                        // lines joined by the separator: the online text, the current and unique
                        // listeners, the peak, the maximum and the bitrate.
                        shoutcastText += end;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                                   Integer.valueOf(tagInfo.currentListeners),
                                                   Integer.valueOf(tagInfo.uniqueListeners));
                        shoutcastText += end;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                                   Integer.valueOf(tagInfo.peakListeners));
                        shoutcastText += end;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                                   Integer.valueOf(tagInfo.maxListeners));
                        shoutcastText += end;
                        shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(tagInfo.bitrate));
                    }
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    void clearTrackInfoViews()
    {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * track fields each time it is shown.
     */
    void updateTrackInfoViews()
    {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Brings the cache service's per-uri flags in line with the files on disk and with what the
     * service is playing. Returns whether any flag changed; rows are redrawn only then.
     */
    final class CacheUpdateTask
        extends AsyncTask
    {
        /**
         * Read from the background thread for the list and both services, and afterwards for the
         * recycler.
         */
        Radio192388 activity;

        /**
         * Walks the list once on a background thread, stopping early if cancelled. With a player
         * service it also updates each row's play state; without one it only checks the cached
         * files. The Boolean it returns goes to onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist p = this.activity.playlist;
            if (p != null && this.activity.audioCacheService != null)
            {
                boolean networkActive = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Off this list the comparison item is the empty item, so no row counts as
                    // current.
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem
                        .empty();
                    int index = 0;
                    int count = this.activity.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) in onStop ends the
                    // walk at the next row.
                    while (index < count && isCancelled() == false)
                    {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean same = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file cannot be found is marked not cached.
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = networkActive && this.activity.audioCacheService != null &&
                                                         cacheItem.fileName != null &&
                                                         cacheItem.fileName.length() > 0 &&
                                                         new File(this.activity.audioCacheService
                                                                      .getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists == false)
                                    {
                                        this.activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked cached becomes cached if
                                    // its file exists and goes back to NONE if not; either way it
                                    // counts as a change.
                                    boolean fileExists = networkActive && this.activity.audioCacheService != null &&
                                                         cacheItem.fileName != null &&
                                                         cacheItem.fileName.length() > 0 &&
                                                         new File(this.activity.audioCacheService
                                                                      .getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        this.activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are enqueued again only when downloads are
                                // allowed, and never for live or non-downloadable items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false)
                                    {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Any row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (sameList == false || same == false)
                                    {
                                        this.activity.audioCacheService
                                            .setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets PLAYING, STREAMING or PAUSED from the service;
                            // a stopped service leaves its state as is.
                            if (sameList && same)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = null;
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    this.activity.audioCacheService.setItemState(uri, state);
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    this.activity.audioCacheService.setItemState(uri, state);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
                else
                {
                    // Without a service only the file checks run, and play states are left alone.
                    int index = 0;
                    int count = this.activity.playlist.size();
                    while (index < count && isCancelled() == false)
                    {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = networkActive && this.activity.audioCacheService != null &&
                                                         cacheItem.fileName != null &&
                                                         cacheItem.fileName.length() > 0 &&
                                                         new File(this.activity.audioCacheService
                                                                      .getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists == false)
                                    {
                                        this.activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = networkActive && this.activity.audioCacheService != null &&
                                                         cacheItem.fileName != null &&
                                                         cacheItem.fileName.length() > 0 &&
                                                         new File(this.activity.audioCacheService
                                                                      .getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        this.activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged result redraws nothing.
            if (!isCancelled() && changed)
            {
                // onPostExecute runs on the UI thread, so the adapter can be told to redraw
                // directly.
                if (this.activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated fresh each time, so share and refresh are removed again on every
        // build that does not want them.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is either pinned to the bar or removed entirely.
        if (showShareAction)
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
        // refreshItem is kept only while the refresh entry exists, and a spinner requested earlier
        // starts now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The mode goes to both the activity's list and the service's list, and is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The stored name is what getShuffleMode reads first, ahead of the list and
                // service modes.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service and the activity's list, and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message)
    {
        if (audioService != null)
        {
            // Unlike shuffle, the service is told through setRepeatMode instead of by writing its
            // list's field.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * -1 means derive the colour from the toolbar theme; if no theme is found, primaryColor keeps
     * its current value. Because -1 is also opaque white (0xFFFFFFFF), that colour cannot be
     * passed in directly. The secondary colour is always recomputed from primaryColor.
     */
    private void applyThemeColor(int argb)
    {
        if (argb == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                Context themeColor = ThemeUtils.getThemedContext(this, theme);
                argb = ThemeUtils.getPrimaryColor(themeColor);
                this.primaryColor = argb;
            }
        }
        else
        {
            this.primaryColor = argb;
        }
        // Without a toolbar theme, the secondary colour simply equals the primary one.
        secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour with primaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The title and elapsed-time texts take the same primary colour as the icons.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currTimeView = (TextView) findViewById(R.id.time_current);
        if (currTimeView != null)
        {
            currTimeView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is made visible on each call, and each is looked up again if
     * its field is null. Example: playing true while the service is on another list still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while this list is playing; otherwise play shows.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeats replace its text instead of queueing new toasts.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that set handled to false also let the superclass handle the item.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The visible row is saved first, so refreshList can scroll back to it when the
                // expanded list arrives.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                String nowPlaying = "";
                // Share text prefers the service's title while it is active, skipping the no-track
                // message, and appends the uri for named items. Without an active service, the
                // list's current item is used. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    // For a remote current item the uri is appended even when no title text was
                    // found.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                Playlist.RepeatMode mode = null;
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    // Without a list, the repeat items are passed to the superclass.
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode mode = null;
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                Playlist.RepeatMode mode = null;
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                // handled stays false for the shuffle items, so the superclass also sees them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            default:
            {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * With no refresh item yet, the request is held in refreshPending and replayed by
     * onCreateOptionsMenu. The flag is also saved across recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even without a menu item, so a spinner requested earlier is not
     * started later by onCreateOptionsMenu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Cached title view, found by setTrackTitle. Null also means updateNowPlaying may write the
     * service's title.
     */
    private TextView titleView;

    /**
     * Writes the elapsed-time text, looking the view up once and caching it in currentTimeView;
     * with no such view nothing is shown.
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
     * Runs only when the service is on this list. The title is written only while titleView is
     * null, which is why callers clear titleView to force a new title. While playing,
     * progressRunnable is started after 1000 ms.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from the service shows as "0:00".
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            // The buttons follow the service even when it has no track loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved and restored, and
     * compared with the no-track message.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Accepts only RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Builds dialogs 2 and 3 on first use. onPrepareDialog fills them before every showing, and
     * removeDialog discards them, so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            // Both ways of closing the dialog clear showingTrackInfo, so it is not
                            // restored after recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup. Once the task has reported back
                        // there is nothing to cancel.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor,
                                        int textColor)
    {
        // -1 means no background colour; the text colour is still applied.
        if (bgColor != -1)
        {
            themeColor = bgColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                // The music_controls background takes the toolbar colour, which is also kept in
                // themeColor.
                controlsView.setBackgroundColor(themeColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Worked example: request code 2 with the permission granted sets the track at
     * pendingTrackIndex as the notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_TO_SET_RINGTONE:
            {
                // Each grant sets the matching sound for the stored track; a denial does nothing.
                // Both pending values are cleared afterwards in every case.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_TO_SET_NOTIFICATION:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_TO_SET_ALARM:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared even for codes the superclass handled, which drops any
        // ringtone request still waiting.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout that onCreate uses.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint()
    {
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192388_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean linkable = parentChecker.isReachable(this, "material");
        return linkable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view so it survives recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Reading the live offset replaces trackInfoScrollY, so the saved value is where
                // the user left the dialog scrolled.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved last, so onCreate can put the title back before any service broadcast arrives.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stored on every pause, including pauses that never lead to onStop.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled so its result does not arrive after the activity is
        // destroyed.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // blinkTimer is created with the field and never reassigned, so it is stopped without a
        // null check.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Runs every 1000 ms while the service plays, updating the seek bar and time text. It stops
     * rescheduling once playback stops.
     */
    private Runnable       progressRunnable = new Runnable()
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
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 from the service is passed to the bar as is, while the text shows
                        // 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The next tick is posted on the seek bar when there is one, and otherwise
                        // on the time view.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Cached elapsed-time view. setCurrentTime looks it up, and the blink timer and the state
     * broadcasts show or hide it.
     */
    private TextView       currentTimeView;
    /**
     * Each tick flips between VISIBLE and INVISIBLE. The timer starts on pause and stops on play,
     * prepare or stop.
     */
    private BlinkTimer     blinkTimer       = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = blinkOn == false;
            }
        }
    });
}
