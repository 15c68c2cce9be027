/*
 * Runs a radio playlist screen: it lists the stations of a Playlist in a RecyclerView, plays them
 * through a bound AudioService by starting that service with action intents, and mirrors the
 * service's state from local broadcasts. The playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved by the Radio192405_PlaylistManager
 * service. That service hands its result back through its static current playlist and a broadcast,
 * which PlaylistManagerReceiver turns into the playlist shared by the activity and the service.
 * Context-menu items encode an action in the group id and a track index in the item id, driving
 * ringtone setting, sharing, downloads and a two-dialog track-info lookup whose fields survive
 * recreation in the saved Bundle. onStart binds the service and registers receivers, and onStop
 * undoes both and saves an expandable playlist.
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
 * Acts as its own click listener for the control buttons and as all three listeners of
 * AudioListAdapter, which updateAdapter passes as this; item clicks start playback and context
 * menus carry the actions handled in onContextItemSelected.
 */
public class Radio192405 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    /**
     * Keys of the saved-instance Bundle: onSaveInstanceState writes them and onCreate reads them
     * back, so the track-info dialog contents, its scroll offset, the status line and the
     * refresh-progress flags outlive a configuration change.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Keys in the activity's own getPreferences store, written by savePlaybackState;
     * restoreListScroll reads LIST_INDEX to put the list back at the first row that was fully
     * visible.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys in the AUDIO_PREFERENCES store; they hold enum names, and getShuffleMode turns the
     * stored name back with ShuffleMode.valueOf, which throws IllegalArgumentException for a name
     * the enum does not have.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String AUDIO_PREFERENCES = "com.mivorio.dev531981.app502656.AudioActivity";

    /**
     * Fallbacks: getShuffleMode ends at DEFAULT_SHUFFLE_MODE when no preference, playlist or
     * service gives a mode, the repeat button cycles from DEFAULT_REPEAT_MODE when the playlist
     * has none, and NEW_REPEAT_MODE is forced onto each playlist the playlist manager delivers.
     */
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    private static final Playlist.RepeatMode NEW_REPEAT_MODE = Playlist.RepeatMode.OFF;
    private static boolean enabled = true;
    /**
     * Shared across instances of this activity; isParentReachable delegates to its isReachable
     * with this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AdLoader pendingMetadataTask;
    private Toast toast = null;
    /**
     * Menu item whose action view shows refresh progress; onCreateOptionsMenu sets it only while
     * needRefreshAction is true and nulls it otherwise, and a null value makes showRefreshAction
     * defer through progressStartPending.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * updateAdapter and onServiceConnected first has both a playlist and a service plays it if
     * allowed and then resets it to -1, so it is used at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Pending ringtone request kept across the asynchronous dialog, settings-screen and permission
     * steps: type 1 is ringtone, 2 notification and 3 alarm (the context-menu group ids), and the
     * track is the playlist index; -1 in both means nothing is pending, and each outcome path
     * resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Contents of the track-info dialog: showTrackInfo or the track-info callback fill them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState stores them so the
     * dialog can be rebuilt after recreation; showingTrackInfo turns false when the dialog is
     * closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean configRetained;
    /**
     * Item whose info is being looked up while the progress dialog is up; context-menu group 6
     * sets it before showDialog because onPrepareDialog reads it to pick and start the lookup
     * task, and trackInfoTask holds that task so a cancel or onDestroy can stop it.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    int themeIndex = -1;
    /**
     * Tint colours for the controls; applyThemeColor replaces these starting values with the
     * toolbar theme's primary colour or the swatch colour and derives accentColor from it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so
     * onStart does not bind a second time while a connection is pending; onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBindRequested = false;
    private int toolbarBackgroundColor;
    private String statusText;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Registered with the local broadcast manager in onStart for the two SetRingtoneService result
     * actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action))
            {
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
     * Records the request first because permission results arrive later through
     * onRequestPermissionsResult, which gets pendingPermissionType back as its request code.
     * Without WRITE_EXTERNAL_STORAGE it asks for it, after a confirm dialog when the system says a
     * rationale should be shown; with the permission it runs the request at once. Example: type 2
     * for track 5 with the permission held calls setRingtoneFromTrack(5, TYPE_NOTIFICATION) and
     * resets both fields to -1.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // showConfirmDialog hands this same listener to both buttons, so the
                        // button constant tells OK from Cancel; anything but OK drops the pending
                        // request.
                        switch(i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the ringtone type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio192405.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Back or a touch outside closes the dialog without any button, so the
                        // request is dropped here too.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(Radio192405.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else
        {
            // Permission already held: the type is mapped straight to its RingtoneManager
            // constant, a type outside 1 to 3 does nothing, and the pending fields are reset
            // afterwards in either case.
            switch(pendingPermissionType)
            {
                case 1:
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Builds a two-button alert whose OK and Cancel both report to okListener with
        // BUTTON_POSITIVE or BUTTON_NEGATIVE, while cancelListener covers dismissal by back or a
        // touch outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Asks Radio192405_PlaylistManager to load the saved playlist file, passing the age limit as
     * an extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, the latter leading to expandPlaylist. Callers pass 0 or 86400000
     * ms, which is 24 hours.
     */
    private void loadPlaylist(long maxFileAgeMillis)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.action.LOAD", null,
                Radio192405.this, Radio192405_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192405_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(serviceIntent);
    }
    /**
     * Reconciles each playlist item's cache record with the files in the cache folder and with the
     * bound service's playback state on a background thread, reading the activity's fields through
     * activity. doInBackground returns a Boolean telling whether any record changed, and
     * onPostExecute redraws the list only then. onStop cancels the task held in cacheSyncTask, and
     * both loops stop at the next item once it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio192405 activity;
        @Override
        protected Object doInBackground(Object... params)
        {
            boolean modified = false;
            // Nothing can be checked without both a playlist and the cache service, so the result
            // stays false.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // When NetworkState.isWifi() is false, every fileExists test below comes out
                // false, so cached records are marked not cached and DOWNLOADED ones are reset to
                // NONE whether or not the file is there.
                boolean isCacheAllowed = NetworkState.isWifi();
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    // When the service plays some other playlist, currentItem is AudioItem.empty()
                    // and each item's isCurrent test compares against that; the per-item playback
                    // update further down also needs isPlayingThisSet, so it is skipped for every
                    // item in that case.
                    boolean isPlayingThisSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisSet ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i)
                    {
                        if(isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Only items the cache service knows as downloaded have their file state
                        // checked; the playback-state update after this block applies to the
                        // current item either way.
                        if(activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record marked cached loses that mark when its file name is empty
                            // or null or the file is gone from the cache path.
                            if(cacheItem.cached)
                            {
                                boolean fileExists = isCacheAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if(!fileExists)
                                {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    modified = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = isCacheAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if(fileExists)
                                {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED record is handed to the download queue again when downloads
                            // are allowed, but only for items that can be downloaded and are not
                            // live streams.
                            if(isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if(!isPlayingThisSet || !isCurrent)
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // Only the current item of the playlist the service is playing continues;
                        // its record gets STREAMING or PLAYING while the service plays and PAUSED
                        // while it is paused, and a stopped service leaves it unchanged.
                        if(!isPlayingThisSet || !isCurrent)
                            continue;
                        if(activity.audioService.isPlaying())
                        {
                            if(activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        } else if(activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                } else
                {
                    // Without a bound audio service only the file reconciliation runs; the
                    // continue statements skip the modified flag when a record already matches the
                    // disk, for example a cached record whose file still exists.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i)
                    {
                        if(isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.cached)
                                {
                                    boolean fileExists = isCacheAllowed && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if(!fileExists)
                                    {
                                        activity.audioCacheService.setItemCached(uri, false);
                                    } else
                                        continue;
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isCacheAllowed && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if(fileExists)
                                    {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else
                                    continue;
                                modified = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        /**
         * Runs on the UI thread; a cancelled task does nothing, and the adapter is told to redraw
         * only when doInBackground reported a change and the list still exists.
         */
        @Override
        protected void onPostExecute(Object aBoolean)
        {
            if(isCancelled())
                return;
            boolean modified = (Boolean) aBoolean;
            if(modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    /**
     * Builds the share text for an item: the title, then any of artist, album and year in brackets
     * separated by commas, then the URI for remote items, all placed into the listening_to string.
     * Example: title "Song", artist "A", no album, year "1999" and a remote URI u give "Song (A,
     * 1999) u" before formatting. A null item, or one with neither title nor URI, formats an empty
     * name.
     */
    private String buildListeningText(AudioItem playingItem)
    {
        String name = "";

        if(playingItem != null)
        {
            String itemName = playingItem.title;
            if(itemName != null && itemName.length() > 0)
            {
                String metaString = "";

                // Do we have any metadata?
                boolean hasArtist = playingItem.artist != null && playingItem.artist.length() > 0;
                boolean hasAlbum = playingItem.album != null && playingItem.album.length() > 0;
                boolean hasYear = playingItem.year != null && playingItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    metaString = itemName + " (";
                    if(hasArtist)
                    {
                        metaString += playingItem.artist;
                        if(hasAlbum)
                            metaString += ", " + playingItem.album;
                        if(hasYear)
                            metaString += ", " + playingItem.year;
                    } else if(hasAlbum)
                    {
                        metaString += playingItem.album;
                        if(hasYear)
                            metaString += ", " + playingItem.year;
                    } else if(hasYear)
                    {
                        metaString += playingItem.year;
                    }
                    metaString += ")";
                } else
                {
                    if(itemName != null && itemName.length() > 0)
                        metaString = itemName;
                }

                // For remote items the URI follows, separated by a space only when some text came
                // before it.
                if(playingItem.isRemote())
                {
                    if(metaString.length() > 0)
                        metaString += " ";
                    metaString += playingItem.uri;
                }
                name = metaString;
            } else
            {
                // Without a title the URI alone is used, and the name stays empty when there is no
                // URI either.
                if (playingItem.uri != null && playingItem.uri.length() > 0)
                    name = playingItem.uri;
            }
        }

        name = getString(R.string.listening_to, name);
        return name;
    }
    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and so counts as
     * not mounted here.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Maps a RingtoneManager type to the label used in error toasts; callers pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int strRes = 0;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strRes);
    }
    /**
     * Treats a missing TelephonyManager as telephony present, so only a device that reports
     * PHONE_TYPE_NONE counts as having no phone; this gates the ringtone menu entry and the
     * ringtone type in setRingtoneFromTrack.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Checks in order external storage, a playlist, a valid index, that the item is not a live
     * stream and, for the ringtone type only, that the device has telephony; each failure shows a
     * long toast naming the problem. When all pass it starts SetRingtoneService with the item, the
     * playlist's asset folder and the type, and that service reports back through the actions
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromTrack(int trackPosition, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(
                                ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent serviceIntent = new Intent(Radio192405.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(
                    ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Negative indexes are ignored; any other index goes to playTrack, which selects it in the
     * playlist and starts playback when the service is bound.
     */
    @Override
    public void onItemClick(int index)
    {
        if(index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. Track info is offered only for an existing item; the other
     * entries depend on the allow flags, and the ringtone entry also needs telephony. An invalid
     * index or a missing playlist adds no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if(playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if(shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
    /**
     * Finishes a lookup that yields stream info: the task and item are cleared at once, and the
     * dialog work is posted to uiHandler so it runs on the UI thread even when called from a
     * background callback. The progress dialog is removed, the title and the stream section are
     * filled, artist, album and year are blanked so a previous track's values do not show, and the
     * info dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // StreamInfo.empty() is compared by reference; null or that instance leaves
                    // the stream section empty, which onPrepareDialog then hides.
                    if(streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (item.title + separator + separator + streamInfo.getSongTitle()) : item.title;
                        // Five lines joined by the platform line separator: online or offline from
                        // a non-zero status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each put into its own format string.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192405 activity)
    {
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
     * fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio192405 activity)
    {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192405 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Kept across recreation through the saved Bundle; a live stream whose URI equals it skips the
     * remote lookup and shows only its title and description.
     */
    volatile String lastBadHtml;

    /**
     * False for a null string or one equal to lastBadHtml; equals returns false against a null
     * lastBadHtml, so any non-null string then counts as different.
     */
    private boolean differsFromLastBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Decodes the entries built in onCreateItemContextMenu: the group id selects the action and
     * the item id is the track index. Groups 1 to 3 first need permission to write system
     * settings, then go through the storage-permission flow. Handled groups return true even when
     * a guard skipped the work, and unknown groups or an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int _id = item.getItemId();
        if(_id != -1)
        {
            int group = item.getGroupId();
            switch(group)
            {
                case 1: // Ringtone
                    if(ringtoneAllowed)
                    {
                        // Without write-settings access the user is sent to the system settings
                        // screen; onActivityResult with code 50 resumes the request from the
                        // pending fields.
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(1, _id);
                        } else
                        {
                            requestWriteSettingsPermission(1, _id);
                        }
                    }
                    break;
                case 2: // Notification Sound
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(2, _id);
                        } else
                        {
                            requestWriteSettingsPermission(2, _id);
                        }
                    }
                    break;
                case 3: // Alarm Sound
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(3, _id);
                        } else
                        {
                            requestWriteSettingsPermission(3, _id);
                        }
                    }
                    break;
                case 4: // Share
                    if(shareAllowed)
                    {
                        // Share sends the listening text as text/plain through ACTION_SEND,
                        // letting the system pick the target app; a missing playlist or item shows
                        // a toast and sends nothing.
                        Intent intent = null;
                        if(playlist != null)
                        {
                            AudioItem albumItem = playlist.getItem(_id);
                            if(albumItem != null)
                            {
                                String name = buildListeningText(albumItem);
                                if(name.length() == 0)
                                    name = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, name);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // Track Info
                    if(playlist != null)
                    {
                        final AudioItem albumItem = playlist.getItem(_id);
                        if(albumItem != null)
                        {
                            // Set before showDialog because onPrepareDialog for the progress
                            // dialog reads this field to choose and start the lookup.
                            gettingTrackInfoItem = albumItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11: // Download track and play it
                    if(playlist != null)
                    {
                        final AudioItem albumItem = playlist.getItem(_id);
                        if(albumItem != null)
                        {
                            // Live streams and items that cannot be downloaded are skipped without
                            // any message.
                            if(albumItem.isDownloadable() && !albumItem.type.isLiveStream())
                            {
                                // The download gets a PendingIntent that later starts
                                // AudioService's PLAY action on this track, carrying the playlist
                                // id, the manager's action prefix, the title and a nested
                                // PendingIntent that reloads the saved playlist file. Fresh
                                // request codes from RequestCodes.next() matter because
                                // PendingIntents that differ only in extras count as the same, so
                                // a shared code with flags 0 would return an earlier one with its
                                // old extras.
                                int requestCode = RequestCodes.next();
                                Playlist playlistForTask = playlist;
                                String playlistTitle = albumItem.title;
                                // Pending intent that starts playback once the download is ready
                                Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, Radio192405.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", _id);
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                                if(playlistForTask != null)
                                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlistForTask.id);
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192405_PlaylistManager.getActionPrefix());
                                if(playlistTitle != null && !playlistTitle.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", playlistTitle);
                                Intent loadIntent = Radio192405_PlaylistManager.createLoadIntent(this, "Radio192405_playlist.json");
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(autoPlayIntent != null)
                                {
                                    // A bound cache service starts the download directly;
                                    // otherwise the same request goes to AudioCacheService as a
                                    // DOWNLOAD intent with AUTOPLAY true and the autoplay
                                    // PendingIntent.
                                    if(audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(albumItem.uri, false, true, autoPlayIntent);
                                    } else
                                    {
                                        Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", albumItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12: // Download track
                    if(playlist != null)
                    {
                        final AudioItem albumItem = playlist.getItem(_id);
                        if(albumItem != null)
                        {
                            if(albumItem.isDownloadable() && !albumItem.type.isLiveStream())
                            {
                                // Same split as above without autoplay: the bound service queues
                                // the URI, otherwise a DOWNLOAD intent with AUTOPLAY false starts
                                // the service.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(albumItem.uri);
                                } else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", albumItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if(playlist != null && audioCacheService != null)
                    {
                        final AudioItem albumItem = playlist.getItem(_id);
                        if(albumItem != null)
                        {
                            audioCacheService.cancelDownload(albumItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the given track.
                case 14: // Play this track
                case 15:
                    playTrack(_id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause this track
                    // Pause here, and stop in the next group, act only when the service plays this
                    // playlist and the chosen row is its current track; autoplay is switched off
                    // before the service gets the action intent.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if(playlist.isCurrentIndex(_id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // Stop this track
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if(playlist.isCurrentIndex(_id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18: // Stop this track and reset its progress
                    // For the current track of the playlist being played, the service position is
                    // reset and the cached progress zeroed; for any other track only the cached
                    // progress is zeroed, which needs the cache service. The list is redrawn
                    // whenever something changed.
                    if(audioService != null && playlist != null)
                    {
                        boolean refreshList = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(_id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if(audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(_id), 0);
                            refreshList = true;
                        } else
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(_id), 0);
                                refreshList = true;
                            }
                        }
                        if(refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete cached file
                    if(playlist != null)
                    {
                        final AudioItem albumItem = playlist.getItem(_id);
                        if(albumItem != null)
                        {
                            // Without a bound cache service the deletion goes through a DELETE
                            // intent carrying the URI.
                            if(audioCacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", albumItem.uri);
                                startService(serviceIntent);
                            } else
                            {
                                audioCacheService.deleteCache(albumItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else
        {
            return super.onContextItemSelected(item);
        }
    }
    /**
     * Sets up the controls, the list and the playlist. Saved state is read before the playlist is
     * chosen because it decides the load age limit, and autoplay is allowed only on a fresh launch
     * that did not come from a notification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192405_activity_title);

        // Inflates the radio control bar into the music_controls stub; with NO_ID as inflated id
        // the inflated root keeps the id from its own layout, and the buttons are looked up only
        // after this so they exist.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The adapter is attached later by updateAdapter, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only while still -1, so one value serves the app name in the share fallbacks for
        // the activity's lifetime.
        if(themeIndex == -1)
            themeIndex = AppUtils.getStationId(this);
        boolean getTrackInfo = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // An open info dialog or a pending lookup marks that fresh playlist data is wanted,
            // which below sets the load age limit to 0.
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(gettingTrackInfoItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the last status line into the title view, and setTrackTitle stores it again
            // in statusText.
            if(statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch may auto-play; recreation from saved state or a launch from the
        // notification leaves playback alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and arrives later through PlaylistManagerReceiver, while a fixed one is built here from
        // the resource arrays and shown at once. When the manager is already loading or expanding,
        // its broadcast will deliver the playlist, so nothing new is started.
        if(!Radio192405_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192405_track_types, R.array.Radio192405_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 0 while the track-info dialog was open or pending, otherwise 86400000 ms, that
                // is 24 * 60 * 60 * 1000.
                long maxFileAgeMillis = showingTrackInfo || getTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxFileAgeMillis);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192405/radio_playlist_47";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio192405_track_files,
                        R.array.Radio192405_track_titles, R.array.Radio192405_track_descriptions,
                        R.array.Radio192405_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the id, as in expandPlaylist, so playlists built either way
                // carry the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else
        {
            // On a fresh launch the flags are worked out from the resources; after recreation the
            // restored values stand. An expansion in progress shows the refresh progress again.
            if(savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio192405_track_types,
                    R.array.Radio192405_track_files);
            if(Radio192405_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is kept only when a default display is returned.
        if(display != null)
            displayRotation = display.getRotation();
        // 0xffffffff means no swatch colour yet, so applyThemeColor falls back to the toolbar
        // theme's primary colour.
        applyThemeColor(0xffffffff);
    }
    private int displayRotation = -1;
    /**
     * Called with the toolbar colours; a white primary colour is ignored for the control bar
     * background, and primaryColorDark goes to applyThemeColor, where white again means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark)
    {
        if(primaryColor != 0xffffffff)
        {
            toolbarBackgroundColor = primaryColor;
            LinearLayout lower = (LinearLayout) findViewById(R.id.music_controls);
            if(lower != null)
                lower.setBackgroundColor(toolbarBackgroundColor);
        }
        applyThemeColor(primaryColorDark);
    }
    /**
     * Chooses the tint: the theme's primary colour when primaryColorDark is the white marker and
     * the theme resolves, otherwise primaryColorDark; if the theme does not resolve, the previous
     * primaryColor stays. accentColor is derived from it, and the play, pause and stop icons and
     * the title and time texts are coloured with primaryColor.
     */
    private void applyThemeColor(int primaryColorDark)
    {
        int colorNone = 0xffffffff;
        if(primaryColorDark == colorNone)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else
        {
            primaryColor = primaryColorDark;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if(icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if(icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Named store reached by this fixed name, unlike the per-activity getPreferences store used
     * for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and the playlist, persists its name with a synchronous
     * commit and shows statusText as a toast when it is not empty; menu selections pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }
    /**
     * Precedence: the saved preference, then the playlist's mode, then the service's mode, then
     * DEFAULT_SHUFFLE_MODE. Example: with no saved value, a playlist whose mode is SHUFFLE gives
     * SHUFFLE even if the service holds SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = DEFAULT_SHUFFLE_MODE;
            }
        }
        return mode;
    }
    /**
     * Applies the mode to both this activity's playlist and the service's playlist, since they can
     * be different objects, then persists it the same way as setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText)
    {
        // if there is a playlist, set the shuffle mode for it
        if(playlist != null)
            playlist.shuffleMode = mode;
        // if there is a loaded playlist in the service, also set the shuffle mode for that
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if(serviceList != null)
            serviceList.shuffleMode = mode;
        // save the shuffle mode to preferences for loading next time
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if(statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Ids for the managed dialogs: 2 shows track info and 3 is the progress dialog shown during a
     * lookup; they are package-private for the track-info helper classes.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    private boolean serviceBound = false;
    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected,
     * so an entry hidden here is also refused there.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean autoPlayOnStart;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private boolean blinkOn = false;
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                // blinkOn flips on every tick, so the text alternates between visible and
                // invisible; the timer is started on pause, stopped on play, prepare and stop
                // where the text is forced visible again, and stopped in onDestroy.
                if(blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private SeekBar seekBar;
    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so runnables posted to it run on the UI thread; lookup callbacks use it to touch
     * dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    // Receivers, listeners
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Remembers a refresh-progress request made before the menu item exists; onCreateOptionsMenu
     * replays it, and showRefreshAction clears it once the item has been expanded.
     */
    private boolean progressStartPending;

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192405_activity_title);
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist, not the intent, and
     * is set before the SAVE action starts.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.action.SAVE", null,
                Radio192405.this, Radio192405_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192405_playlist.json");
        Radio192405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    /**
     * Seeds the manager with an empty playlist that has this screen's folder, modes and id, then
     * asks it to fill that playlist from the four resource arrays and save it to the playlist
     * file. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress
     * shows until then.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192405_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192405/radio_playlist_47";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192405_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192405_track_files);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192405_track_titles);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192405_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192405_track_types);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192405_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected void setContentView()
    {
        int layoutResId = R.layout.audio_main;
        setContentView(layoutResId);
    }
    /**
     * Attaches an AudioListAdapter on the first call, with this activity as all three listeners,
     * later only swaps its playlist, then restores the scroll position. With a playlist and a
     * service it may start playback: an explicit AutoPlayTrack wins over track 0 on a fresh start,
     * and either plays only when the service is stopped, or paused on another playlist, since &&
     * binds tighter than ||. Example: a service paused on this same playlist means no autoplay.
     */
    private void updateAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192405));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if(playlist == null || audioService == null)
            return;
        if(autoPlayTrack >= 0)
        {
            boolean samePlaylistAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylistAsService)
                playTrack(autoPlayTrack);
            // The explicit track is consumed even when playback was not allowed.
            autoPlayTrack = -1;
        } else
        {
            // Without a fresh-start autoplay nothing plays and autoPlayOnStart stays false.
            if(!autoPlayOnStart)
                return;
            boolean samePlaylistAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylistAsService)
                playTrack(0);
        }
        autoPlayOnStart = false;
    }
    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is stored; -1, returned when no row is fully visible, is
            // saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);
                    if(playlist != null)
                    {
                        // Player state is stored by enum name, next to the current index.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when the service is playing this playlist; otherwise play shows, so the
        // two buttons are never visible together.
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Handles the control bar. Play gives the service this playlist first and starts at its
     * current index, or 0 without a playlist; pause and stop send the service's own actions.
     * Previous and next go to the service while it plays this playlist, and otherwise only move
     * the playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;
        final int _id = v.getId();
        if(_id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int curIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", curIndex);
                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if(_id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(_id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(_id == R.id.prev)
        {
            if(isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(_id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(_id == R.id.indicator_shuffle)
        {
            // Get the shuffle mode, toggle it, and set it
            Playlist.ShuffleMode _shuffleMode = getShuffleMode();
            if(_shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                    R.string.audio_shuffle_is_off));
        } else if(_id == R.id.indicator_repeat)
        {
            // Switch from the current repeat mode to the next one
            final Playlist.RepeatMode _repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : DEFAULT_REPEAT_MODE;
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast naming
            // the new mode.
            switch(_repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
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
     * Creates the two managed dialogs; the framework keeps a created dialog and calls
     * onPrepareDialog on each showDialog, while removeDialog discards it so the next showDialog
     * creates it again. OK and cancel on the info dialog clear showingTrackInfo so it is not
     * rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case TRACK_INFO_DIALOG:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dialogProgress = new ProgressDialog(this);
                dialogProgress.setMessage(getString(R.string.getting_track_info));
                dialogProgress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup with interruption
                // allowed, forgets the item and removes the dialog, so the next request gets a
                // fresh dialog whose prepare step starts a new lookup; with no task running,
                // cancelling only closes it.
                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = dialogProgress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog it copies the trackInfo fields into the views; the artist, album, year,
     * stream and description sections each have a heading, a divider and a text, all shown when
     * the text is non-empty and all hidden otherwise. For the progress dialog it starts the lookup
     * for gettingTrackInfoItem, which ends in showTrackInfo or the callback below, both of which
     * remove this dialog and show the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    // An empty or null title is replaced by the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // ScrollView clamps scrollTo to the current content height, so scrolling
                        // earlier could stop short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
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
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if(id == GETTING_TRACK_INFO_DIALOG)
        {
            final AudioItem item = gettingTrackInfoItem;
            if(item != null)
            {
                // Live streams go to RemoteInfoTask with the URI unless the URI equals
                // lastBadHtml, in which case the info dialog opens at once with empty stream info.
                if(item.type.isLiveStream())
                {
                    if(differsFromLastBadHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio192405TrackResolveListener(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                // Shared callback for asset and file lookups: it clears the task state, then on
                // the UI thread removes the progress dialog and fills title, artist, album and
                // year from the result, falling back to the item title and to empty strings when
                // info is null.
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if(uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as a file descriptor at folder + "/" + uri, with
                // "Radio192405/radio_playlist_47" as folder when there is no playlist; an
                // IOException, which openFd throws for a missing or compressed asset, shows the
                // info dialog with only title and description.
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio192405/radio_playlist_47";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch(IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if(uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read by StreamInfoTask from its URI.
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed
            // through a post rather than inside this prepare call.
            if(uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Stores the lookup item, the dialog fields and the refresh flags read back in onCreate; the
     * scroll offset is taken from the live ScrollView only while the info dialog is showing, and
     * when it is not stored onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ON_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the return from the system write-settings screen started by
     * requestWriteSettingsPermission; with access now granted the pending request resumes in
     * setRingtoneWithPermission, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type set by setRingtoneWithPermission; a grant runs the
     * pending track with the matching RingtoneManager type, a denial or empty result does nothing,
     * and the pending fields are reset afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The share item is pinned as an action with its icon when showShareAction is set and removed
     * otherwise. The refresh item stays only while needRefreshAction holds; keeping its reference
     * lets showRefreshAction and hideRefreshAction work later, and a pending progress request is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressStartPending)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Repeat entries act only with a playlist, while the shuffle entries leave result false, so
     * the superclass also receives them. Refresh saves the scroll position before asking the
     * manager to rebuild the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track text, plus the URI of a remote current item; otherwise the playlist's
                // current item goes through buildListeningText, and an empty result falls back to
                // the app name.
                String name = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        name = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote())
                    {
                        if(name.length() > 0) name += " ";
                        name += audioItem.uri;
                    }
                } else if(playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if(trackIndex != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        name = buildListeningText(audioItem);
                    }
                }
                if(name.length() == 0)
                {
                    name = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);
                result = true;
                break;
        }
        if(!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Binds AudioService once per start with BIND_AUTO_CREATE and registers the three receivers
     * once each; the null checks and flags keep repeated starts from binding or registering twice,
     * and onStop undoes all of it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        updateNowPlayingUi();
    }

    /**
     * Refreshes the control bar only when the service is playing this playlist. The title is set
     * only when trackTitleView is null, which happens after onStop or playTrack reset it; a
     * position of -1 shows 0:00, and while playing progressRunner is scheduled one second later.
     */
    private void updateNowPlayingUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int duration = audioService.getPosition();
                String time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTimeText(time);
                if(audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunner, 1000);
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position on every pause; configRetained is cleared here and set again in
     * onRetainCustomNonConfigurationInstance, which runs later in a teardown for a configuration
     * change.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds and unregisters what onStart set up, and drops cached view
     * references so they are looked up again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio192405_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Stops any running lookup; audioService is dropped without unbinding because onStop has
        // already unbound.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTimeText(String strTime)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(strTime);
    }

    /**
     * Selects the index in the playlist even without a service, then reads the item through the
     * adapter; with no item or no service it stops there. Otherwise the service gets this playlist
     * and a PLAY intent for the index, and when not yet bound it also binds with the same intent,
     * leaving the UI refresh to onServiceConnected.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Clearing trackTitleView lets updateNowPlayingUi set the new track's title.
        trackTitleView = null;
        if(!serviceBound)
        {
            serviceBindRequested = true;
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            return;
        }
        updateNowPlayingUi();
    }
    /**
     * Updates the position display once a second while the service plays: it posts itself again on
     * the seek bar, or on the time view when there is no seek bar, and stops reposting once
     * playback stops.
     */
    private Runnable progressRunner = new Runnable()
    {

        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Repeat every 1000 ms
                        seekBar.postDelayed(this, 1000);
                    }
                } else
                {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else
                    {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Repeat every 1000 ms
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * statusText keeps the text for onSaveInstanceState and for the Stopped and now-playing checks
     * in AudioServiceReceiver.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(status);
    }
    /**
     * Explains the need in a confirm dialog; OK opens the system write-settings screen for this
     * package with request code 50, and any other outcome drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex)
    {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch(i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });

    }
    /**
     * Below Build.VERSION_CODES.M no runtime check exists, so the answer is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    private CacheSyncTask cacheSyncTask;

    /**
     * Returning to the activity re-syncs an expandable playlist from the manager's status:
     * EXPANDED triggers a new expansion and SAVED reloads the file with the 24-hour limit; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio192405_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    /**
     * On connection the binder yields the service; the UI is refreshed, the blink timer starts if
     * this playlist is paused, and the two playlists are reconciled. An empty service gets this
     * playlist, while a service already holding the same playlist has its object adopted here and
     * in the adapter, so both work on one shared instance. Then the pending autoplay runs under
     * the same rules as updateAdapter.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if(audioService != null && isPlayingThisPlaylist())
            {
                boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                if(paused)
                {
                    if(blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // If the service already has the playlist loaded, set it to the service playlist
            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Activity and service can be considered in sync
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // Playing is allowed when the service is stopped, or paused while not on this
                // playlist; && binds before ||.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart)
                {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Runs with the playlist just stored in playlist. When the service's list does not match
        // it but is the same playlist, the current track is carried over: the service's index is
        // kept if that row still holds the service's current item, otherwise that item is searched
        // in the new list by item and then by URI. Example: index 4 holds another item and the
        // item is found at 7, so 7 becomes current; an item not found leaves the index unchanged.
        // Then the player state is copied and the list handed over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.prepare();
                if(!serviceList.matches((Object) playlist))
                {
                    if(!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    int position = serviceList.getCurrentIndex();
                    if(position == -1 ||
                            !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if(serviceCurrentItem != null)
                        {
                            position = newPlaylist.indexOf(serviceCurrentItem);
                            if(position == -1)
                                position = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                        } else
                        {
                            position = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns playlist-manager broadcasts into playlist changes. LOADED and EXPANDED adopt the
     * manager's current playlist with repeat OFF and the saved shuffle mode, sync it with the
     * service and refresh the list; only LOADED saves it again and refreshes the controls.
     * NOT_LOADED starts an expansion from the resources, and ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; a service with no list counts as the same.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = NEW_REPEAT_MODE;
                // Read before playlist is replaced, so the saved preference or else the old
                // playlist's mode carries over to the new one.
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio192405_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if(isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if(audioService != null && isPlayingThisPlaylist())
                    {
                        boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if(paused)
                        {
                            if(blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When loading fails, the playlist is rebuilt from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            } else if("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = NEW_REPEAT_MODE;
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio192405_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if(isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion has ended, so the progress goes away even when no playlist came
                // back.
                hideRefreshAction();
            } else if("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if("com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(statusString);
                    switch(statusEnum)
                    {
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
     * Applies service broadcasts to the control bar, but only while the service plays this
     * playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name: valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch(playerState)
                {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and the pause button, and resets the seek bar
                    // and time to zero.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped resets the seek bar and time, shows play, and clears the title
                    // unless it already shows the no_track text; the seek bar is looked up here
                    // when it is still unset.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent.
                int seekPosition;
                if(seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track string; while the service is stopped and the
                // title is not already no_track, a non-empty text is blanked instead.
                String playlistTitle = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if(playlistTitle == null || playlistTitle.length() == 0)
                {
                    playlistTitle = getString(R.string.no_track);
                } else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(
                            R.string.no_track)))
                        playlistTitle = "";
                }
                setTrackTitle(playlistTitle);
            } else if("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Without the menu item the request waits in progressStartPending until onCreateOptionsMenu;
     * with it, the action view is expanded at once and the flag cleared.
     */
    private void showRefreshAction()
    {
        progressStartPending = true;
        if(refreshMenuItem != null)
        {
            progressStartPending = false;
            MenuItem progressItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.expandActionView(progressItem);
        }
    }
    /**
     * Collapses the action view if the item exists and drops any waiting request.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItem progressItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(progressItem);
        }
        progressStartPending = false;
    }

    /**
     * Reuses one Toast so quick repeated changes replace the shown text instead of queuing toasts.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * When the cache service connects, its current file is set to the shared cache file name and
     * loadAndMerge is then called with this screen's cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192405_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheServiceBound = false;
            pendingMetadataTask = null;
        }
    };
    private boolean audioCacheServiceBound;
}
