package com.mivorio.dev531981.app502656;

import android.Manifest.permission;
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
 * It is its own click listener and its own row-click and row-context-menu listener for the
 * AudioListAdapter, so onClick, onItemClick and onCreateItemContextMenu receive every button tap
 * and list event.
 */
public class Radio192393 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
    private static boolean initialized = true;
    /**
     * One ParentChecker instance shared by all instances of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Both file names are handed to other services: the playlist name to every LOAD, SAVE and
	 * EXPAND request, and the cache name to loadAndMerge once the cache service connects.
	 */
	private static final String PLAYLIST_FILENAME = "Radio192393_playlist.json";
	private static final String CACHE_FILENAME = "Radio192393_cache.dat";
	
    /**
     * -1 marks "not yet known"; onCreate replaces it with AppUtils.getStationId, and the value
     * later feeds AppUtils.getAppName for share text.
     */
    int themeId = -1;
    private int swatchColor;
    private String mStatusText;
    /**
     * Set from the default display's rotation at the end of onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop; serviceBinding covers the gap between bindService and the connection, so onStart
     * does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Cancelled and dropped in onStop; its result only triggers a list redraw.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Runs each time the AudioService connects: it records the service, reconciles the two
     * playlists and then performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference obtained here can be null, which is why every later use below checks
            // audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Title, time and play/pause buttons could not be filled before the service existed,
            // so they are refreshed as soon as it does.
            updateNowPlaying();

            // A service already paused on this same playlist gets the blinking time display, the
            // same cue the Paused broadcast would have started.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds this playlist it is adopted, which keeps the
                // service's current index and state; when the service holds none or an empty one,
                // ours is handed over; a service with a different non-empty playlist is left as it
                // is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when it would not cut into an active session: the
                // service is stopped, or it is paused on some other playlist. For example, a
                // service paused on this same list keeps its pause.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack from the start intent wins over the generic pending
                // flag, and both are cleared whether or not playback started, so auto-play is
                // tried at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio-cache service; on connect it sets the service's current file name
     * before merging in this activity's cache file, so the merge lands in that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheInfo belongs to the connected cache service and is dropped with it.
            cacheInfo = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * True when the playlist must come from the playlist manager (load or expand) instead of being
     * built directly from resource arrays; it decides the refresh menu entry, saving in onStop and
     * the work in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; consumed by the first
     * refreshPlaylistView or service connection that has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the start intent's AutoPlayTrack extra; -1 means none requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Held only when the refresh action is in the menu; null otherwise, and showRefreshAnimation
     * then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 (track info) is on screen; both of that dialog's close paths reset it,
     * and it is saved so the dialog contents survive rotation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    // Track info
    private AdLoader cacheInfo;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, restored by a posted scrollTo when the dialog is
     * prepared; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of dialog 2; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is shown; it is saved as
     * GettingTrackInfo so a recreated activity knows a lookup was in flight.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled when progress dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The one stream URI isNewTrackHtml treats as not new; volatile so a write from another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * seekBar stays null unless resetProgress finds one, and onStop clears it again;
     * progressRunnable and the position broadcast fall back to text-only updates when it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission step; -1
     * in either means nothing is pending, and every grant, denial or cancel resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType displayMode = PlayerType.STREAM;
    /**
     * One reusable Toast, so a new shuffle or repeat message replaces the one still showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColor, which runs at the end of onCreate and
     * again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Each flag gates one context-menu entry and the matching case in onContextItemSelected;
     * shareInMenu decides whether the share action stays in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean shareInMenu = false;
    
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread, which the track-info helpers rely on.
     */
    private final Handler handler = new Handler();
    /**
     * On each tick the runnable toggles the time view, so it alternates between visible and
     * invisible; stopBlinking stops the timer and forces the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        	if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
            	titleBlinkState = !titleBlinkState;
            }
        }
    });
    
    private boolean titleBlinkState = false;

    /**
     * Ticks once a second while the service reports playing, updating the seek bar when one is
     * found and always the time text; it stops rescheduling itself as soon as playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                	// Seekbar UI
        	        int pos = audioService.getPosition();
        	        // A position of -1 shows as 0:00; any other position goes through
        	        // TimeFormatter.format.
        	        if (pos != -1) {
        	            seekBar.setProgress(pos);
        	            setTimeText(TimeFormatter.format(pos));
        	        }
        	        else {
        	            seekBar.setProgress(pos);
        	            setTimeText("0:00");
        	        }
        	        // The next tick is queued only while playing, so a pause or stop ends the loop
        	        // without any explicit removal.
        	        if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    // Raw UI
        	        int pos = audioService.getPosition();
        	        if (pos != -1) {
        	            setTimeText(TimeFormatter.format(pos));
        	        }
        	        else {
        	            setTimeText("0:00");
        	        }
        	        // Same self-rescheduling as above, posted on the time view because there is no
        	        // seek bar.
        	        if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    
    @Override
    public void onClick(View v) {
        // Every branch below sends an intent to the bound service or changes the local playlist;
        // without a service, play, pause and stop do nothing.
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the intent's
                // TRACK_INDEX (the current index, or 0 with no playlist) is read against this
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3));
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist it moves the track itself; otherwise only the
            // local current index moves and the list is redrawn to show the new selection.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
            // off. The new mode is stored and shown as a toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle: off, one track, all tracks, off, ...
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault();
            // The playlist's own repeat mode is used when it has one, otherwise the OFF default,
            // so the first tap with no playlist selects ONE_TRACK.
            switch (mode) {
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
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
        		menu.setHeaderTitle(audioItem.title);
        		// Track info is offered only when the row has an item; a missing item gets the
        		// generic header and no info entry.
        		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
        	    menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        	// Ringtone also needs telephony, so devices with no phone type never see that entry.
        	if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type identify this screen as a radio activity.
        return getString(R.string.Radio192393_activity_title);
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
        // Parent classes come from a resource array, so the list changes without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 means the item
        // came from another menu.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: // Ringtone
                // Setting a sound first needs permission to write system settings; when it is
                // missing, requestWriteSettingsPermission stores the choice and resumes it from
                // onActivityResult.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: { // Share
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = getNowPlayingText(audioItem);
                            // Falls back to "listening to" with the app name when the formatted
                            // text comes back empty.
                            if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break; }
            case 6: // Track info
                if (playlist != null) {
        		    AudioItem audioItem = playlist.getItem(position);
        		    if (audioItem != null) {
        	            // Only the item is recorded here; showing progress dialog 3 makes
        	            // onPrepareDialog start the actual lookup for it.
        	            pendingTrackInfoItem = audioItem;
        	            showDialog(3);
        		    }
        		}
                break;
            case 11: // Download and play
                if (playlist != null) {
        		    AudioItem audioItem = playlist.getItem(position);
        		    // Download-and-play applies only to downloadable items that are not live
        		    // streams; others are ignored silently.
        		    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        		        // Each PendingIntent gets its own request code from RequestCodes.next, so
        		        // the load and play intents do not resolve to the same PendingIntent.
        		        int requestCode = RequestCodes.next();
        		        Playlist currentPlaylist = playlist;
        		        String title = audioItem.title;
        		        // This play intent is fired after the download ends; it carries the track
        		        // index, player type, playlist id, manager prefix, optional title and a
        		        // PendingIntent that loads PLAYLIST_FILENAME through the playlist manager.
        		        Intent playIntent = (new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class))
        				        .putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position)
        				        .putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
        				if (currentPlaylist != null) {
        				    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
        				}
        			    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192393_PlaylistManager.getActionPrefix());
        			    if (title != null && !title.isEmpty()) {
        			        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
        			    }
        			    Intent loadIntent = Radio192393_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        			    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        			    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        			    if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the source URI and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
        				        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
        					    Intent downloadIntent = (new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class))
        						    .putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri)
        						    .putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true)
        						    .putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoplayIntent);
        					    this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
        			    } else {
        					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        			    }
        		    }
        		}
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay: enqueued on a bound cache service,
                        // otherwise sent as a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = (new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class))
                                .putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri)
                                .putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback, so nothing
                // happens without one.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15: // Play
                // Groups 14 and 15 both start the track at this position.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop apply only when the service is on this playlist and this row is
                // its current track; any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: { // Reset progress
                // For the service's current track the service position is rewound and the cached
                // progress zeroed; for any other row only the cached progress is zeroed, which
                // needs the cache service. The list is redrawn only if one of these happened.
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break; }
            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting goes straight to a bound cache service, otherwise through a
                        // DELETE intent with the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = (new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class))
                                .putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                        }
                    }
                }
                break; }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed; only unknown groups reach super.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The broadcast manager must exist before onStart registers the receivers.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    	
        setToolbarTitle(R.string.Radio192393_activity_title);

        // Setup components
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id declared in the inflated layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        
        // Buttons are looked up only if not already held, the same lazy pattern used by
        // updatePlayPauseButtons.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        
        // The layout must contain the recycler; there is no null check here, and the layout
        // manager is kept for saving and restoring the scroll position.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean noThemeId = this.themeId == -1;
        
        if (noThemeId) {
            this.themeId = AppUtils.getStationId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog and title state saved by onSaveInstanceState; a saved GettingTrackInfo
        // item means a lookup was running when the old instance went away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // The saved title is put back on screen, not only into mStatusText.
            if (mStatusText != null) setTrackTitle(mStatusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // The extras decide auto-play: AutoPlayTrack names a track, fromNotification
            // suppresses the generic auto-play.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a rotation (savedInstanceState present) or an open from the notification
        // leaves autoPlayPending false, so nothing starts playing on its own.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle the playlist is either loaded or built here; when it is busy,
        // its broadcast will deliver the playlist and only the flags and animation are set up.
        if (!Radio192393_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192393_track_types, R.array.Radio192393_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age of a saved playlist the load accepts;
                // while track info is showing or being fetched the maximum age passed is 0.
                long maxAgeMillis = (!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A playlist with nothing to expand is built right away from the resource arrays,
                // with the stored shuffle mode and repeat OFF, and the id is this class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192393/radio_playlist_36";
                builder = builder.fromResources(this, R.array.Radio192393_track_files, R.array.Radio192393_track_titles, R.array.Radio192393_track_descriptions, R.array.Radio192393_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability; a recreated instance keeps the saved
            // flags.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192393_track_types, R.array.Radio192393_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio192393_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets startProgressWhenReady, and
                // onCreateOptionsMenu starts the animation later.
                this.showRefreshAnimation();
            }
        }

        // While this activity is in front, the volume keys adjust the stream passed here.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation time is stored in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) this.lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        this.applyToolbarColor(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch (id) {
    	case 2://DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
    		dialog = (new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
    			.create());
    		break;
    	case 3://DIALOG_GETTING_TRACK_INFO:
    		ProgressDialog progress = new ProgressDialog(this);
    		dialog = progress;
    		progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
    		// Cancelling the spinner cancels the running lookup, forgets the pending item and
    		// discards the managed dialog, so the next showDialog(3) builds a new one; with no
    		// task running, nothing is reset.
    		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	         @Override
    	         public final void onCancel(DialogInterface iface) {
    	        	 if (trackInfoTask != null) {
    	        		 trackInfoTask.cancel(true);
    	        		 trackInfoTask = null;
    	        		 pendingTrackInfoItem = null;
    	        		 removeDialog(3);
    	        	 }
    	         }
    	      });
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInMenu) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base class finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	handled = true;
        	}
        	break;
        case R.id.goto_current_track:
       		// This entry always shows the no-current-track toast.
       		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
       		handled = true;
        	break;
        case R.id.refresh:
            // The scroll position is saved first because refreshPlaylistView restores it once the
            // expanded playlist arrives.
            this.saveListPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.share:
        	// Share text prefers the service's now-playing text when it has a track, unless it is
        	// the no-track placeholder, and adds the item's URI for remote items. For example,
        	// now-playing "Jazz" on a remote item gives listening_to("Jazz") followed by a space
        	// and the URI; without a service track the playlist's current item is used.
        	String shareMessage = "";
        	if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, title);
                }
            	AudioItem currentItem = audioService.getCurrentItem();
            	if (currentItem != null && currentItem.isRemote()) {
            		if (shareMessage.length() > 0) {
                        shareMessage += " ";
            		}
                    shareMessage += currentItem.uri;
            	}
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		shareMessage = getNowPlayingText(playlist.getCurrentItem());
        	}
            // With nothing else to share, the text names the app.
            if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(shareIntent);
            handled = true;
            break;
        default:
            break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the no-title string; the title row is never hidden.
                if (text != null) text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow one rule: non-empty
                // text shows the heading, the divider and the text, otherwise all three are
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                	if (text != null) {
                		text.setText(trackInfoArtist);
                		text.setVisibility(View.VISIBLE);
                	}
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                	if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                	if (text != null) {
                		text.setText(trackInfoAlbum);
                		text.setVisibility(View.VISIBLE);
                	}
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                	if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                	if (text != null) {
                		text.setText(trackInfoYear);
                		text.setVisibility(View.VISIBLE);
                	}
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                	if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                	if (text != null) {
                		text.setText(trackInfoShoutcast);
                		text.setVisibility(View.VISIBLE);
                	}
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                	if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                	if (text != null) {
                		text.setText(trackInfoDescription);
                		text.setVisibility(View.VISIBLE);
                    	final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    	if (scroll != null) {
                    		// The scroll is posted so it runs after the new description has been
                    		// laid out; scrolling at once would use the old content height.
                    		scroll.post(new Runnable() {
                    	        @Override
                    	        public void run() {
                    	            scroll.scrollTo(0, trackInfoScrollY);
                    	        }
                    	    });
                    	}
                	}
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                	if (text != null) text.setVisibility(View.GONE);
                }
        	}
        } else if (id == 3) {
            // Live streams go to RemoteInfoTask unless the URI is the one stored as lastBadHtml;
            // other items use AssetInfoTask for bundled assets and StreamInfoTask for everything
            // else.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
            	if (audioItem.type.isLiveStream()) {
            		if (isNewTrackHtml(audioItem.uri)) {
    	            	pendingTrackInfoItem = audioItem;
    	            	// The listener receives the result for this item and reports it back to
    	            	// this activity.
    	            	AudioLoadListener listener = new AudioLoadListener(this, audioItem);
    	            	RemoteInfoTask task = new RemoteInfoTask(listener);
    	            	trackInfoTask = task;
    	            	task.execute(new String[]{audioItem.uri});
            		} else {
            		    // Known bad URL: show the item without stream info
            		    showTrackInfo(audioItem, StreamInfo.empty());
            		}
            	} else {
                	pendingTrackInfoItem = audioItem;
            		PlaylistInfoHandler infoHandler = new PlaylistInfoHandler(this, audioItem);
            		// Assets are opened from the playlist folder, or from the fixed folder when
            		// there is no playlist. For example, uri "a.mp3" in folder
            		// "Radio192393/radio_playlist_36" opens "Radio192393/radio_playlist_36/a.mp3".
            		if (audioItem.isAsset()) {
                		AssetInfoTask task = new AssetInfoTask(infoHandler);
                    	trackInfoTask = task;
                        try {
                    		String name = audioItem.uri;
                    		String folder = playlist != null ? playlist.folder : "Radio192393/radio_playlist_36";
                    		if (folder != null && !"".equals(folder)) {
                    			name = folder + "/" + name;
                    		}
                    		AssetFileDescriptor afd = getAssets().openFd(name);
                    		task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                        	trackInfoTask = null;
                        	pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new ResetTrackRunnable(this, audioItem));
                    	}
            		} else {
                		StreamInfoTask task = new StreamInfoTask(infoHandler);
                    	trackInfoTask = task;
                		task.execute(new String[]{audioItem.uri});
            		}
            	}
            } else if (handler != null) {
                handler.post(new Radio192393TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192393_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
            	trackInfoScrollY = scroll.getScrollY();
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
    	outState.putString("StatusText", mStatusText);
    }
    
    @Override
    public void onStart() {
        // Receivers are registered here and removed in onStop, so playback and playlist broadcasts
        // only reach a started activity.
        super.onStart();

        // Get the display mode
        displayMode = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }

        // Subscribe to broadcasts
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until the service has connected; onServiceConnected calls it again then.
        this.updateNowPlaying();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, where a second save would overlap its work.
        if (this.playlistExpandable && !Radio192393_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding happens when connected or binding. Both flags reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping trackTitleView makes the next updateNowPlaying write the title again, because
        // it only sets the title while the cached view is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        if (swatchColor != -1) {
        	this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
            	layout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColor(secondaryColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    /**
     * Called with a lookup result, possibly off the UI thread; the task and pending item are
     * cleared at once, and the dialog switch runs on the handler. The spinner is removed, the
     * fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo track) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio192393.this.removeDialog(3);
                    String shoutcastInfo;
                    // Null or the StreamInfo.empty() instance gives just the item title and no
                    // shoutcast section; otherwise the song title is added after a blank line and
                    // the shoutcast text lists status, current and unique listeners, peak, maximum
                    // and bitrate, one per line.
                    if (track != null && track != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + track.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        int statusRes = track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastInfo = getString(statusRes) + lineSep +
                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for any item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Builds "title (album, artist, year)" from whichever parts are present, adds the URI for
     * remote items and wraps the result in the listening_to string. For example, title "Song",
     * album "A", no artist, year "1999" gives "Song (A, 1999)"; an item with no title uses its
     * URI, and a null item gives listening_to with empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) title += ", " + artist;
                        if (haveYear) title += ", " + year;
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) nowPlayingText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }
    
    /**
     * Second permission step for setting a sound: the request code doubles as the
     * runtime-permission request code, so onRequestPermissionsResult can map it back to a sound
     * type. With storage permission already granted the sound is set at once and the pending
     * values cleared.
     */
    private void applyWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms the
            // dialog; any other button or a cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio192393.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String host = "com.mivorio.dev531981.app502656.Radio192393.PlaylistManager";
        Intent loadIntent = new Intent(host + ".action.LOAD", null, this, Radio192393_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }
    
    /**
     * True for any non-null URI except the one stored in lastBadHtml; null is never new.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192393 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void updateTrackInfoDisplay(Radio192393 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void updateTrackInfoState(Radio192393 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks for the file at
     * the path the cache service gives.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    
    /**
     * First permission step for setting a sound: positive opens the system screen for writing
     * settings for this package with request code 50, handled in onActivityResult. -2 and -1 are
     * the values of DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case -2:
                    Radio192393.this.pendingRequestCode = -1;
                    Radio192393.this.pendingTrackIndex = -1;
                    break;
                case -1:
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    Uri packageUri = Uri.parse("package:com.mivorio.dev531981.app502656");
                    settingsIntent.setData(packageUri);
                    Radio192393.this.startActivityForResult(settingsIntent, 50);
                    break;
                default:
                    Radio192393.this.pendingRequestCode = -1;
                    Radio192393.this.pendingTrackIndex = -1;
                }

            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio192393.this.pendingRequestCode = -1;
                Radio192393.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different playlist that is not the same as the new one, nothing changes;
     * otherwise the service's current index is carried over, and if that index no longer points at
     * the item being played, the item is looked up in the new list by item and then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    // An index not found in the new list (-1) leaves the new playlist's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the one reusable Toast gets the new text.
     */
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
     * -1 takes the primary color from the toolbar theme attribute, and if that attribute is
     * missing the previous primaryColor stays. secondaryColor is then derived from the primary
     * one, while the play, pause and stop icons and the title and time text are tinted with the
     * primary color.
     */
    private void applyToolbarColor(int secondaryColor) {
        if (secondaryColor == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
                this.primaryColor = secondaryColor;
            }
        } else {
            this.primaryColor = secondaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), this.primaryColor);
        }

        ImageView iconView = (ImageView) this.findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        titleView = (TextView) this.findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        iconView = (ImageView) this.findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony when the type is ringtone. Only then does SetRingtoneService get
     * the item, playlist folder and type, and each failed check shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
        	if (playlist != null) {
            	AudioItem item = null;
            	if (playlist.isValidIndex(position)) {
            	    item = playlist.getItem(position);
            	}
            	
        		if (item != null) {
        			if (item.type.isLiveStream()) {
            	        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        			}
        			else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        		        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			}
        			else {
        				Intent intent = new Intent(this, SetRingtoneService.class);
        				intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
        		        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        				intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
        				startService(intent);
        			}
        		}
        		else {
        	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else {
    	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The time view is looked up once and reused; without one in the layout the text is dropped.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(timeString);
    }
    
    /**
     * The local index is set even when nothing can play; playback needs both an adapter item at
     * the position and a service. The same play intent is used to bind when not yet bound, and
     * trackTitleView is cleared so the new title gets written.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * mStatusText keeps the text for onSaveInstanceState even when no title view exists.
     */
    private void setTrackTitle(String trackTitle) {
        mStatusText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }
    
    /**
     * One listener serves both buttons, so it must check which to tell OK from Cancel; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
            android.content.DialogInterface.OnClickListener okListener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Exactly one of play and pause is visible: pause only when playback is active on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playbackActive) {
        boolean validState = playbackActive && isPlayingThisPlaylist();
    	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null) {
    	    if (validState) {
    	    	playButton.setVisibility(View.GONE);
    	    } else {
    	    	playButton.setVisibility(View.VISIBLE);
    	    }
    	}
    	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null) {
    	    if (validState) {
    	    	pauseButton.setVisibility(View.VISIBLE);
    	    } else {
    	    	pauseButton.setVisibility(View.GONE);
    	    }
    	}
    }

    /**
     * Maps the RingtoneManager types used in this class to display names and throws for any other
     * value.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: nameRes = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: nameRes = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: nameRes = R.string.alarm_sound; break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist built with the same folder, modes and id as a
     * resource-built one, then passes the resource array ids so the manager fills it and saves it
     * to PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
     * animation started here.
     */
    private void expandPlaylist() {
        final String packageName = "com.mivorio.dev531981.app502656.Radio192393.PlaylistManager";
        Intent intent = new Intent(packageName + ".action.EXPAND", null,
                this.getApplicationContext(), Radio192393_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192393/radio_playlist_36";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio192393_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192393_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192393_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192393_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192393_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            int layout = R.layout.audio_list_row_radio192393;
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, layout);
            this.recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }

        this.restoreListPosition();
        // Same auto-play rule as in onServiceConnected: play when the service is stopped or paused
        // on another playlist. Without a service nothing happens here and both flags wait for the
        // connection; autoPlayTrack is cleared when used, and autoPlayPending is cleared whenever
        // this block runs.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (this.audioService.isPaused()) {
                        if (!isServicePlaylist) {
                            this.playTrack(this.autoPlayTrack);
                        }
                    }
                } else {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (this.audioService.isPaused()) {
                        if (!isServicePlaylist) {
                            this.playTrack(0);
                        }
                    }
                } else {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the stored shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The mode goes to the local playlist, to the service's playlist when a service is bound, and
     * to preferences, so getPlaylistMode returns it on the next launch.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private Playlist.RepeatMode getRepeatModeDefault() {
    	return Playlist.RepeatMode.OFF;
    }
    
    /**
     * Like setPlaylistMode, except the service gets the mode through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * The stored preference wins; without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. Playlist.ShuffleMode.valueOf throws for a stored name that matches no
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) mode = Playlist.ShuffleMode.valueOf(storedMode);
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
     * Per-activity preferences, default row 0; only the scroll position comes back from here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The player state and current
            // track are written next to it when a playlist exists.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The view is forced visible after stopping, since the blink may have stopped in its
        // hidden phase.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily; the time text resets even without one.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }
    
    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose playlist isSamePlaylist reports as this one; most
        // controls and the playback receiver check this first.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
        // Before Android M the permission to write settings needs no runtime grant, so this
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private boolean hasTelephony() {
    	final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
    	// false.
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void showRefreshAnimation() {
        // Without a menu item the request is kept in startProgressWhenReady and replayed from
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }
    
    private void updateNowPlaying() {
        // Acts only when the service is on this playlist. The title is written only while
        // trackTitleView is null, and the progress loop starts when the service is playing and a
        // time view exists.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
            	if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void savePlaylist() {
        // The playlist is passed through the manager's static current-playlist slot, so it must be
        // set before the SAVE intent starts.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.action.SAVE", null, this, Radio192393_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192393_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the service is
     * playing, and returns whether any record changed so onPostExecute can redraw. It reads its
     * radio field, and the loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192393 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = radio.playlist;
            boolean changed = false;
            if (list != null && radio.audioCacheService != null) {
            	// storageReadable (from NetworkState.isWifi) gates every file-presence check;
            	// connected (from isDownloadAllowed) gates re-queuing.
            	boolean storageReadable = NetworkState.isWifi();
            	boolean connected = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean thisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // currentTrack is only acted on together with thisPlaylist, so items of
                    // another playlist are never given the playing state.
                    AudioItem currentItem = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int idx = 0; idx < count && !this.isCancelled(); idx++) {
                        AudioItem item = radio.playlist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                // An entry marked cached whose file check fails becomes uncached;
                                // a DOWNLOADED entry not marked cached becomes cached if its file
                                // is there, otherwise returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && radio.isCachedFilePresent(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemCached(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cs = cacheItem.state;
                                // QUEUED downloadable non-live items are queued again when
                                // downloads are allowed; a PLAYING or STREAMING entry that is not
                                // the service's current track is marked STOPPED.
                                if (connected && cs == CacheItem.CacheState.QUEUED) {
                                	if (item.isDownloadable() && !item.type.isLiveStream()) {
                                		radio.audioCacheService.enqueueDownload(item.uri);
                                	}
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !currentTrack)) {
                                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched when stopped.
                            if (thisPlaylist && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                	if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                	} else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                	}
                                	changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and continue skips
                    // entries that need no change so changed stays false for them.
                    int count = radio.playlist.size();
                    for (int idx = 0; idx < count && !this.isCancelled(); idx++) {
                        AudioItem item = radio.playlist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageReadable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemCached(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or one with no changes leaves the list as it is.
            if (!this.isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
	    }

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the playback controls from the service's local broadcasts; every broadcast is
	 * ignored while the service is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
	    }

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!isPlayingThisPlaylist()) {
	            return;
	        }

	        if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
	            String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
	            // The state extra is parsed with valueOf, which throws for a missing or unknown
	            // name. Preparing and Playing show pause and stop the blink, Paused shows play and
	            // starts it, and Stopped resets progress and clears the title unless it already
	            // shows no_track.
	            switch (AudioService.PlaybackState.valueOf(stateName)) {
	            case Preparing:
	                if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
	                updatePlayPauseButtons(true);
	                stopBlinking();
	                if (seekBar != null) seekBar.setProgress(0);
	                setTimeText("0:00");
	                break;
	            case Stopped:
	                resetProgress();
	                updatePlayPauseButtons(false);
	                stopBlinking();
	                if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
		                setTrackTitle("");
	                }
	                break;
	            case Playing:
	                updateNowPlaying();
	                updatePlayPauseButtons(true);
	                stopBlinking();
	                break;
	            case Paused:
	                updatePlayPauseButtons(false);
	                startBlinking();
	                break;
	            default:
	                break;
	            }

	            // Every state change redraws the rows, since they show the playing state.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) adapter.notifyDataSetChanged();
	        }
	        else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
		            // The time text follows seeks even without a seek bar.
		            int newPos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(newPos);
		            setTimeText(TimeFormatter.format(newPos));
	            }
	            else {
	            	int newPos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
		            setTimeText(TimeFormatter.format(newPos));
	            }
	        }
	        else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
	            // An empty text becomes no_track; while the service is stopped a new text is
	            // replaced by an empty one unless the current title is no_track.
	            if (nowPlaying == null || nowPlaying.length() == 0) {
	                nowPlaying = Radio192393.this.getString(R.string.no_track);
	            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	            	if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
	            		nowPlaying = "";
	            	}
	            }
                setTrackTitle(nowPlaying);
	        }
	        else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
	            // An error message replaces the track title; a missing message leaves the title as
	            // it is.
	            String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
	            if (message != null) {
		            setTrackTitle(message);
	            }
	        }
		}
	}

	/**
	 * Handles the playlist manager's results; LOADED and EXPANDED install the delivered playlist,
	 * NOT_LOADED falls back to an expansion, and ERROR stops the animation for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// updateService is worked out before the playlist is replaced, so it compares the
            	// service's playlist with the old one (or finds none).
            	boolean updateService = Radio192393.this.audioService != null && (Radio192393.this.audioService.getPlaylist() == null || Radio192393.this.audioService.getPlaylist().isSamePlaylist(Radio192393.this.playlist));
                // A loaded playlist always gets repeat OFF and the stored shuffle mode, whatever
                // the file held.
                Playlist.RepeatMode repeatMode = Radio192393.this.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Radio192393.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio192393_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio192393.this.playlist = loadedPlaylist;
                    Radio192393.this.playlist.repeatMode = repeatMode;
                    Radio192393.this.playlist.shuffleMode = shuffleMode;
                    Radio192393.this.syncServicePlaylist(Radio192393.this.playlist);
                    Radio192393.this.refreshPlaylistView();
                    // The loaded playlist is saved back at once through savePlaylist.
                    Radio192393.this.savePlaylist();
                    if (updateService) {
                        Radio192393.this.audioService.setPlaylist(Radio192393.this.playlist);
                        Radio192393.this.audioService.playerType = 3;
                    }

                    Radio192393.this.updateNowPlaying();
                    if (Radio192393.this.audioService != null && Radio192393.this.isPlayingThisPlaylist() && Radio192393.this.audioService.getState() == AudioService.PlaybackState.Paused) {
		                Radio192393.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio192393.this.expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same steps as a load except the save, since the expansion was requested with
            	// SAVE_AFTER_EXPANDING.
            	boolean updateService = Radio192393.this.audioService != null && (Radio192393.this.audioService.getPlaylist() == null || Radio192393.this.audioService.getPlaylist().isSamePlaylist(Radio192393.this.playlist));
                Playlist.RepeatMode repeatMode = Radio192393.this.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Radio192393.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio192393_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio192393.this.playlist = expandedPlaylist;
                    Radio192393.this.playlist.repeatMode = repeatMode;
                    Radio192393.this.playlist.shuffleMode = shuffleMode;
                    Radio192393.this.syncServicePlaylist(Radio192393.this.playlist);
                    Radio192393.this.refreshPlaylistView();

                    if (updateService) {
                        Radio192393.this.audioService.setPlaylist(Radio192393.this.playlist);
                        Radio192393.this.audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when no playlist was delivered.
                Radio192393.this.hideRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                         	Radio192393.this.hideRefreshAnimation();
                         	break;
                        default:
                         	break;
                    }
                }
            }
        }

	}

	/**
	 * Registered for both results of SetRingtoneService, the success and the error.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() {
	    }
	
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
	        else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}

}
