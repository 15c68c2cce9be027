/*
 * Runs a radio playlist screen: the list shows tracks, the transport controls mirror a bound
 * AudioService, and clicks and context-menu picks become intents for the audio, cache, ringtone
 * and playlist-manager services. Manager-backed playlists are handed over through a static shared
 * slot and announced by local broadcast, while fixed ones are built straight from resource arrays.
 * onStart binds the service and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters. Track info is fetched by helper tasks and shown through managed dialogs whose text
 * lives in fields saved across recreation. Ringtone setting parks its pending request in two
 * fields while permission answers arrive asynchronously.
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

import com.mivorio.dev531981.app502656.AudioService.PlaybackState;
import com.mivorio.dev531981.app502656.CacheItem.CacheState;
import com.mivorio.dev531981.app502656.Playlist.AdvanceReason;
import com.mivorio.dev531981.app502656.Playlist.ExpandMode;
import com.mivorio.dev531981.app502656.Playlist.RepeatMode;
import com.mivorio.dev531981.app502656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu callbacks, so a row tap plays a track and a
 * long press builds the per-track menu. It also implements View.OnClickListener for the transport
 * buttons wired in onCreate.
 */
public class Radio122566 extends MivorioActivity implements View.OnClickListener, 
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Managed-dialog id for the finished track-info view. onCreateDialog builds it once, and
     * onPrepareDialog refills its fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate "getting info" dialog. Preparing this dialog is what
     * starts the info lookup, and showTrackInfo removes it when results arrive.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is sent to the playlist manager as the
     * maximum age of a saved playlist on normal loads.
     */
    private static final long LOAD_MAX_AGE_MILLISECONDS = 86400000L;
   
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use is
     * null-checked because broadcasts and clicks can arrive before the connection or after
     * teardown.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;    
    /**
     * True between bindService and onStop, so onStart and playTrack do not bind twice while a
     * connection is still on its way. onStop unbinds when either this flag or audioServiceBound is
     * set.
     */
    private boolean bindPending = false;

    /**
     * Non-null exactly while registered with the local broadcast manager. onStart registers only
     * when it is null, and onStop unregisters and nulls it; the other two receivers follow the
     * same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    
    private SetRingtoneReceiver setRingtoneReceiver;
   
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
     * and it is kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop, so no cache pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
        
	private static boolean firstRun = true;
    
    /**
     * Replaced by applyToolbarTheme, from the theme or the toolbar swatch, before the controls are
     * tinted.
     */
    private int accentColor = -536870913;
    private int tintedColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means not yet known, and onCreate then fills it from AppUtils.getStationId. Share
     * messages pass it to AppUtils.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can restore it. The receivers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and the service.
     */
    private boolean autoPlayOnStart;
    // Used when a track on this playlist should be played when activity is opened.
    private int autoPlayTrackIndex = -1;
    
    /**
     * Refresh action item from the options menu. It is null when the menu is not built yet or the
     * refresh item was removed; the spinner is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the activity retains a non-configuration instance, and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    
    /**
     * The list shown on screen. It is replaced by the manager's shared playlist on load or expand,
     * or by the service's own object when both describe the same playlist, so changes made through
     * either side are seen by both.
     */
    private Playlist playlist;
        
    /**
     * Stream URI that isNewHtml treats as already known. It is read across threads, hence
     * volatile, and kept in the saved-instance bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    // The track and info currently being displayed for the user.
    private View trackInfoView;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it to start a lookup, and it is
     * saved so a recreated activity can resume waiting.
     */
    AudioItem trackInfoItem;
    /**
     * True from showTrackInfo until the info dialog is dismissed. onPrepareDialog fills views only
     * while it is set, and when it is restored onCreate passes max age 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog, captured on save and reapplied after
     * layout.
     */
    int trackInfoScrollY;
    
    // Menu and context menu enable flags.
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    
    // Controls for this view (may be in an included layout).
    private TextView trackTitleView;
    /**
     * Looked up lazily and set to null in onStop, so each start finds the view again in the
     * current layout.
     */
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible while
     * paused.
     */
    private boolean timeVisible = false;
    
    // Used when permission is requested to save to the external storage.
	// Gets the request code so we know which operation to do after permission is granted/denied.
	private int permissionRequestCode = -1;
    // Gets the index of the track to be acted on after permission is granted/denied.
    private int permissionTrackIndex = -1;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Shared by all instances; isParentReachable asks it with this activity and the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader pendingAction;
    
    /**
     * Created on the main thread together with the activity, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Updates the transport controls from AudioService broadcasts. It is registered for the state,
     * position, now-playing text, track change and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
        	// Broadcasts for a different playlist are ignored, so this screen never shows another
        	// list's progress or title.
        	if (isPlayingThisPlaylist() == false) {
        		return;
        	}
        	
        	if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
        		
        		String serviceState = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
        		// PlaybackState.valueOf needs the extra to spell a constant exactly; a null or
        		// unknown name throws.
        		PlaybackState playbackState = PlaybackState.valueOf(serviceState);
        		
        		switch (playbackState) {
        		
        		case Stopped:
        			// The seek bar may have been dropped in onStop, so it is looked up again
        			// before being reset to the start.
        			if (seekBar == null) {
        				seekBar = (SeekBar) findViewById(R.id.seekbar);
        			}
	        		if (seekBar != null) {
	        			seekBar.setProgress(0);
	        		}
	        		setCurrentTimeText("0:00");
        			updatePlayPauseButtons(false);
            		if (progressBlinker != null && currentTimeView != null) {
            			progressBlinker.stop();
            			currentTimeView.setVisibility(View.VISIBLE);
            		}
            		// Clears the title on stop, but leaves the no_track message in place so the
            		// user still sees why nothing plays.
            		if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
	            		setTrackTitle("");
            		}
            		break;
        		
        		case Playing:
                    // Playing refreshes the title and time and starts the once-a-second progress
                    // updater through updatePlaybackUi. The blinker is stopped and the time is
                    // shown steadily.
                    updatePlaybackUi();
        			updatePlayPauseButtons(true);
            		if (progressBlinker != null && currentTimeView != null) {
            			progressBlinker.stop();
            			currentTimeView.setVisibility(View.VISIBLE);
            		}
            		break;
            		
        		// A new track is loading: its now-playing text is shown, the pause button is
        		// presented, and the seek bar and time are reset to zero.
        		case Preparing:
            		if (audioService != null) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
	        		updatePlayPauseButtons(true);
            		if (progressBlinker != null && currentTimeView != null) {
            			progressBlinker.stop();
            			currentTimeView.setVisibility(View.VISIBLE);
            		}
	        		if (seekBar != null) {
	        			seekBar.setProgress(0);
	        		}
	        		setCurrentTimeText("0:00");
        			break;
        			
        		case Paused:
        			// Paused starts the blinker, which flashes the time view until a playing,
        			// preparing or stopped state stops it.
        			updatePlayPauseButtons(false);
            		if (progressBlinker != null) {
            			progressBlinker.start();
            		}
            		break;

        		default:
        			break;
        		}
        		
        		// Rows show per-track playback state, so the whole list is redrawn after any state
        		// change.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        		return;
        	}

        	if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
        		
        		if (seekBar != null) {
	        		// The position extra uses the same units that the seek bar and TimeFormatter
	        		// take, and defaults to 0 when missing.
	        		int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTimeText(TimeFormatter.format(position));
        		} else {
	        		int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
	        		setCurrentTimeText(TimeFormatter.format(position));
        		}
        		return;
        	}
        	
        	if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        		String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
        		// Null or empty text becomes the no_track message. Otherwise, if the service is
        		// stopped and the title is not already no_track, the title is blanked rather than
        		// showing stale text.
        		if (nowPlayingText == null || nowPlayingText.length() == 0) {
        			nowPlayingText = getString(R.string.no_track);
        		} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
        			if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
    	        		nowPlayingText = "";
    	        	}
        		}
        		
        		setTrackTitle(nowPlayingText);
        		return;
        	}

        	if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
        		
        		String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
        		// Error text replaces the title; a broadcast without a message changes nothing.
        		if (errorMessage != null) {
	        		setTrackTitle(errorMessage);
        		}
        	}
        }
    }
    

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
        }
    }
    

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
        	
        	if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		// Nothing to do in this activity.
        	} else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
        		// Nothing to do in this activity.
        	}
        }
    }
    
    
    /**
     * Applies playlist-manager results. A loaded or expanded playlist is taken from the manager's
     * static shared slot, a missing saved playlist triggers an expansion, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
        	    		
    		if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			    			
    			// Decided before playlist is replaced below. The service adopts the new list only
    			// if it has none, or is holding a playlist with the same identity as the old one.
    			boolean updatePlayerPlaylist = audioService != null &&
    					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			
    			// Repeat is reset to OFF on every load while shuffle comes from the saved
    			// preference, so a restored playlist keeps only the user's shuffle choice.
    			RepeatMode repeatMode = RepeatMode.OFF;
    			
    			ShuffleMode shuffleMode = getShuffleMode();
    			
    			// The manager leaves its result in a static slot rather than in the intent. Null
    			// means there is nothing to apply, and the current list stays.
    			Playlist manPlaylist = Radio122566_PlaylistManager.getSharedPlaylist();
    			
    			if (manPlaylist != null) {
    				playlist = manPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		// If the audio service is playing, try to sync the playlists.
            		syncServicePlaylist(playlist);

        			refreshPlaylistView();
        			// A loaded list is saved back through the manager at once, which also
        			// republishes this playlist in the shared slot.
        			savePlaylist();
        			
        			if (updatePlayerPlaylist) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
        			}
        			
        			updatePlaybackUi();
            		
            		if (audioService != null) {
	            		// The progress updater is not running while paused, so the blinker is
	            		// restarted to mark the paused time after the list swap.
	            		if (progressBlinker != null && isPlayingThisPlaylist()) {
        	    			if (audioService.getState() == PlaybackState.Paused) {
    	                		progressBlinker.start();
	            			}
            			}
            		}
    			}
    			
    		} else if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

    			// No saved playlist could be loaded, so it is rebuilt from the resource arrays;
    			// expandPlaylist also starts the refresh spinner.
    			expandPlaylist();
    			
    		} else if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

    			// Same steps as the loaded case but without saving here, because expandPlaylist
    			// asks the manager to save after expanding.
    			boolean updatePlayerPlaylist = audioService != null &&
    					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			
    			RepeatMode repeatMode = RepeatMode.OFF;
    			
    			ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist manPlaylist = Radio122566_PlaylistManager.getSharedPlaylist();

    			if (manPlaylist != null) {
    				playlist = manPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		// If the audio service is playing, try to sync the playlists.
            		syncServicePlaylist(playlist);

            		refreshPlaylistView();
        			
        			if (updatePlayerPlaylist) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
        			}
    			}

    			// Stops the spinner even when the shared slot was empty, so a finished expansion
    			// never leaves it running.
    			stopRefreshProgress();
    			
    		} else if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
    			// Nothing to do in this activity.
    			
    		} else if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.ERROR".equals(action)) {
    			
    			String playlistStatus = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
    			if (playlistStatus != null) {
    				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
    				// has a visible effect: it stops the spinner that expandPlaylist started.
    				PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
    				switch (status) {
    				
    				case ERROR_EXPANDING:
    	    			stopRefreshProgress();
    					break;
    				
    				default:
    					break;
    				}
    			}
    		}
        }
    }
    

    /**
     * Connection for the AudioService binding made in onStart or playTrack. Once connected, it
     * reconciles the two playlists and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
    			
    		// The binder carries a reference to the service itself; the null checks below cover a
    		// null result from serviceRef.
    		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		audioServiceBound = true;
    			
    		// Called first so the controls reflect whatever the service is already doing before
    		// any playlist is swapped.
    		updatePlaybackUi();    		
    		
    		if (audioService != null) {
        		if (progressBlinker != null && isPlayingThisPlaylist()) {
    	    		if (audioService.getState() == PlaybackState.Paused) {
                		progressBlinker.start();
	    			}
    			}
    		}

    		if (playlist != null && audioService != null) {

    			Playlist manPlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty playlist with this one's identity,
				// this screen adopts the service's object so both share one current index and
				// state. Otherwise this screen's playlist is pushed to the service.
				if (manPlaylist != null && manPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(manPlaylist)) {
						playlist = manPlaylist;
						audioService.playerType = 3;
    					audioService.setShuffleEnabled(getShuffleMode() != ShuffleMode.SEQUENTIAL);
						
	        			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(manPlaylist);
	        			}
					}
    			} else {
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
    				audioService.setShuffleEnabled(getShuffleMode() != ShuffleMode.SEQUENTIAL);
    			}
    			
				// Autoplay may start playback only if the service is stopped, or is paused on some
				// other playlist, so it never interrupts a track that is playing.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
				// An explicit track index from the launching intent wins over plain autoplay. Both
				// flags are cleared whether or not playback started, so autoplay happens at most
				// once per launch.
				if (autoPlayTrackIndex >= 0) {

	    			// Passed track index is valid.
					
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
    		    	autoPlayTrackIndex = -1;
					autoPlayOnStart = false;

				} else if (autoPlayOnStart) {
					
					// If no AutoPlay item passed, just play the first track in the playlist.
					
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
    		}
    	}

    	@Override
		public void onServiceDisconnected(ComponentName classname) {
    		audioServiceBound = false;
    	}
    };

    
    /**
     * Connection for the cache service. On connect it selects the cache file and merges this
     * playlist's saved cache records into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
    			
    		// Same binder pattern as the audio service.
    		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheServiceBound = true;
    						
    		audioCacheService.setCurrentFilename("audio_cache.dat");
    		audioCacheService.loadAndMerge("Radio122566_cache.dat");
    	}

    	@Override
		public void onServiceDisconnected(ComponentName classname) {
    		cacheServiceBound = false;
    		// A queued action tied to the cache service is dropped when the service goes away.
    		pendingAction = null;
    	}
    };

    
	/**
	 * Paused-time blinker: each tick shows or hides the time view and flips timeVisible, so two
	 * ticks make one on-off cycle.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = timeVisible == false;
			}
		}
	});
	
    
    // This is set as the progress update thread for the seek bar.
    private Runnable progressUpdater = new Runnable() {
    	@Override
		public void run() {
    		// Runs on the UI thread through postDelayed and reposts itself every 1000 ms while the
    		// service is playing, so it stops by itself after a pause or stop. Position -1 means
    		// the service has no position, and it is shown as 0:00.
    		if (audioService != null) {
    			if (seekBar != null) {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
			    		seekBar.setProgress(position);
		        		setCurrentTimeText(TimeFormatter.format(position));
		    		} else {
			    		seekBar.setProgress(position);
		        		setCurrentTimeText("0:00");
		    		}
		    		if (audioService.isPlaying()) {
		    			// Reposted on whichever view is present: the seek bar when the layout has
		    			// one, otherwise the time view.
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
    			} else {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
		        		setCurrentTimeText(TimeFormatter.format(position));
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
    

	/**
	 * Builds a share line from an item: the title followed by the non-empty artist, album and year
	 * in parentheses, then the URI for remote items, all wrapped in the listening_to string. For
	 * title "Song", no artist, album "Live" and year "1999", the inner text is "Song (Live,
	 * 1999)". An empty title uses the URI alone, and a null item leaves the inner text empty.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
    	
		String nowPlaying = "";

		if (audioItem  != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean show_artist = artist != null && artist.length() > 0;
				boolean show_album = album != null && album.length() > 0;
				boolean show_year = year != null && year.length() > 0;

				// The first present field opens without a comma and every later one gets ", ", so
				// commas appear only between present parts.
				if (show_artist || show_album || show_year) {
					title += " (";
					if (show_artist) {
						title += artist;
						if (show_album) {
							title += ", " + album;
						}
						if (show_year) {
							title += ", " + year;
						}
					} else if (show_album) {
						title += album;
						if (show_year) {
							title += ", " + year;
						}
					} else if (show_year) {
						title += year;
					}
					title += ")";
				}
				
				if (audioItem.isRemote()) {
					// A space is added only when some text precedes the URI.
					title += title.length() > 0 ? " " : "";
					title += audioItem.uri;
				}
				
				nowPlaying = title;
			} else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		
		// The result is never empty, because it is always wrapped in the listening_to string, even
		// around an empty inner text.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
    }
    
    
	/**
	 * Second permission step for setting a sound. requestCode 1, 2 or 3 picks ringtone,
	 * notification or alarm, matching the context-menu group ids.
	 */
	private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex) {
		
		// Stored in fields because the answer comes back later, in onRequestPermissionsResult or a
		// dialog callback, not as a return value here.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {
	
			// Permission is not granted.
	
			// Should we show an explanation?
	
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {				
		
				// Show an explanation to the user asynchronously. After the user sees the
				// explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						
						// OK asks the system for the permission with the stored code; the answer
						// arrives in onRequestPermissionsResult.
						case DialogInterface.BUTTON_POSITIVE:
						    ActivityCompat.requestPermissions(Radio122566.this, 
			    					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			    							permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining clears the pending request, so a later result cannot act
							// on a stale track index.
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
					
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				
				// We should not show an explanation, request the permission.

			    ActivityCompat.requestPermissions(this, 
    					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
    							requestCode);
			}
		} else {
			
			// Permission has already been granted, so set the sound now.
			
			switch (requestCode) {
			
			case 1:	// Ringtone
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:	// Notification sound
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:	// Alert sound
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			
			// Cleared after the immediate set, so a later stray result cannot repeat it.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
    	
    }

    
    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMilliseconds
     * through as the allowed age. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
    	
    	Intent intent = new Intent(
    			"com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.LOAD", null, 
    			this, Radio122566_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122566_playlist.json");
    	intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(intent);
    }
    		
	
    /**
     * Used by the track-info helper classes: ends a lookup, so no task is left to cancel and no
     * item waits for its info.
     */
    void cancelDownloadTrackInfo() {
    	trackInfoTask = null;
    	trackInfoItem = null;
    }

    /**
     * Used by the track-info helper classes. Nothing to do ahead of showDialog: onPrepareDialog
     * fills dialog 2's views from the trackInfo fields each time it is shown.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Used by the track-info helper classes: a new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
    	trackInfoScrollY = 0;
    }

    /**
     * Shows a finished lookup: fills the track-info fields from the item and the optional stream
     * status, then swaps the progress dialog for the info dialog. It can be called from any thread
     * because the UI work is posted to handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    	
    	// The lookup is over, so nothing remains to cancel from the progress dialog and nothing is
    	// saved as pending.
    	trackInfoTask = null;
    	trackInfoItem = null;
    	
    	if (handler != null) {
    		
    		// Get UI updates on my thread.
        	
	    	handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String linebreak = System.getProperty("line.separator");
					
					// Null, or the object StreamInfo.empty() returns, means only the item's own
					// title is shown. The stream-status text stays empty, which hides that
					// section.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						
						// No stream info retrieved, so just show item info.

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						
					} else {
					
						trackInfoTitle = item.title;
						// A non-empty song title from the stream is appended after a blank line,
						// under the item title.
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle += linebreak + linebreak + streamInfo.getSongTitle();
						}
						
						// A nonzero status shows the online text. The status block then lists
						// current and unique listeners, peak, max and bitrate, one per line.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + linebreak;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, 
								streamInfo.uniqueListeners) + linebreak;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + linebreak;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + linebreak;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for every result shown here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts at the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
			
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
    	}
    }
	

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object. It persists the mode's name under PLAYLIST_MODE for getShuffleMode and
     * shows the toast when one is given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    	
		if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
		}
		
		Playlist manPlaylist = null;
		if (audioService != null) {
			manPlaylist = audioService.getPlaylist();
		}
		if (manPlaylist != null) {
			manPlaylist.shuffleMode = shuffleMode;
		}

		// Save shuffle mode to preferences.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new value.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }
    

    /**
     * Applies a repeat mode to the service and to this playlist and saves its name under
     * REPEAT_MODE; as with shuffle, the toast is optional.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    	
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
    	if (playlist != null) {
            playlist.repeatMode = repeatMode;
    	}
		
		// Save repeat mode to preferences.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }
    

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument. cancelListener handles dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
    		DialogInterface.OnCancelListener cancelListener) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Updates playback views (play, pause) depending on playback state.
     * @param playing If <code>true</code> and this playlist is the one being played,
     * the Pause button is shown, otherwise the Play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {

    	// Pause is shown only when playing and the service's playlist is this one; in every other
    	// case play is shown, so at most one of the two is visible.
    	boolean showPause = playing && isPlayingThisPlaylist();
    	
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (showPause) {
	    		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
    	}			
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (showPause) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
    	}			
    }
    
    
    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; null, or a repeat of
     * lastBadHtml, yields false. It is used before a live-stream lookup to decide whether to query
     * the stream again.
     */
    private boolean isNewHtml(String html) {
    	
    	if (html != null) {
    		
        	if (html.equals(lastBadHtml) == false) {
        		return true;
        	}
    	}

    	return false;
    }
    
    
    /*
     * The write_settings permission can't be requested like other permissions, the
     * user has to actually be taken to a system Settings screen to allow/disallow
     * this permission. We can only wait for the user to come back from that screen
     * to us to handle.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
    	
		// Parked so onActivityResult can resume the request after the settings screen returns.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		// Ask the user if it's OK to be taken to the system settings Write Settings
    	// permission screen.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				
				case DialogInterface.BUTTON_POSITIVE: {

		    		// This will take the user to the permissions screen...
		    		
					Intent resultIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings toggle for this app. The user's
					// choice is read in onActivityResult through canWriteSettings, not from the
					// result code.
					resultIntent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
				    startActivityForResult(resultIntent, REQUEST_WRITE_SETTINGS);
	        		break;
				}

        		case DialogInterface.BUTTON_NEGATIVE:
        		default:
        			// Declining or cancelling drops the pending request.
        			permissionRequestCode = -1;
    				permissionTrackIndex = -1;
        		}
			}
			
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
    }
    

    private void showToast(String message) {
    	
    	// Null or empty messages are ignored, so callers may pass null to mean no toast.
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
	 * Sets accentColor from the swatch, or from the toolbar theme's primary color when swatch is
	 * -1, and derives tintedColor from it. The accent then tints play, pause, stop, the track
	 * title and the current time.
	 */
	private void applyToolbarTheme(int swatch) {
		
		if (swatch == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// A theme resource id of 0 means the attribute is not set, so accentColor keeps its
			// previous value.
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = swatch;
		}
		tintedColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Validates in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for ringtones. The first failure shows a toast and stops; otherwise
     * SetRingtoneService receives the item, the folder and the sound type.
     */
    private void setRingtone(int trackIndex, int type) {
    	
    	if (isExternalStorageMounted()) {

    		if (playlist != null) {
	    		AudioItem item = null;
	    		if (playlist.isValidIndex(trackIndex)) {
	    			item = playlist.getItem(trackIndex);
	    		}
	        	if (item != null) {
	        		
	        		if (item.type.isLiveStream()) {
		        		Toast.makeText(this, getString(
		        				R.string.unable_to_set_live_stream,
		        				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	        			return;
	        		}

	        		// A ringtone needs a phone radio; notification and alarm sounds are allowed on
	        		// any device.
	        		if (isGsmPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
		        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		
		        	Intent intent = new Intent(this, SetRingtoneService.class);
		        	intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
		        	intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        	intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
		        	startService(intent);
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
    		} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		
    	} else {
    		Toast.makeText(this, getString(
    				R.string.unable_to_set_no_external_storage,
    				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
    

    private void setCurrentTimeText(String text) {
    	
   		if (currentTimeView == null) {
   			currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
			currentTimeView.setText(text);
    	}
    }
    

    /**
     * Plays the row at position. It marks the row current, checks that the adapter has an item
     * there, gives the playlist to the service and sends the play action with the index. If the
     * service is not yet bound, it binds with the same intent and the connection callback updates
     * the UI.
     */
    private void playTrack(int position) {
        
    	if (playlist != null) {
        	playlist.setCurrentIndex(position);
    	}
		
		// Make sure the user's selected track is valid.
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {

    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
			
        		audioService.setShuffleEnabled(getShuffleMode() != ShuffleMode.SEQUENTIAL);
        		
		    	Intent intent = new Intent(audioService.getPlayAction(), null, 
		    			this, audioService.getClass());
		    	intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
		    	startService(intent);
		    	
		    	// Dropping the cached view makes updatePlaybackUi look the view up again and set
		    	// the new now-playing text.
		    	trackTitleView = null;

		    	if (audioServiceBound == false) {
		    		// Marked so onStart does not bind a second time while this connection is
		    		// pending.
		    		bindPending = true;
		    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		    	} else {
		    		// Service is already connected, so immediately update the UI controls.
		    		updatePlaybackUi();
		    	}
    		}
    	}
    }
    

    /**
     * Sets the title shown for the current track.
     * @param title The track title to show.
     */
    private void setTrackTitle(String title) {
    	
    	// Saved first, so the text survives recreation even when the view is not in the layout.
    	statusText = title;
    	
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
	
    
	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

	    int typeStringId = R.string.ringtone;
	    switch (ringtoneType) {
	    
	    case RingtoneManager.TYPE_RINGTONE:
	    	break;

	    case RingtoneManager.TYPE_NOTIFICATION:
		    typeStringId = R.string.notification_sound;
	    	break;

	    case RingtoneManager.TYPE_ALARM:
		    typeStringId = R.string.alarm_sound;
	    	break;
	    	
	    default:
	    	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }

	    return getString(typeStringId); 
	}
	
	/**
	 * Lower-cases the fixed name, giving "radio_event".
	 */
	private static String getEventName() {
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. An empty playlist
	 * holding folder, modes and id goes into the shared slot, then the EXPAND intent carries the
	 * array resource ids. The manager saves after expanding, and its PLAYLIST_EXPANDED or ERROR
	 * broadcast stops the spinner started here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.EXPAND", null, 
    			getApplicationContext(), Radio122566_PlaylistManager.class);
		
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.folder = "Radio122566/radio_playlist_22";
    	builder.expandMode = ExpandMode.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = RepeatMode.OFF; 
    	// The id is this class's name, which gives every playlist built here the same id.
    	builder.id = getClass().getName(); 
    			
    	// Published before the intent is sent, so the manager reads this builder result when it
    	// handles EXPAND.
    	Radio122566_PlaylistManager.setSharedPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122566_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122566_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122566_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122566_track_types);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122566_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	
		startRefreshProgress();
	}
	
	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its data
	 * afterwards. It then restores the saved scroll position and runs any pending autoplay if the
	 * service is bound. It returns at once when there is no list view.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
	
		if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new AudioListAdapter(this, this, this, 
	        		playlist, R.layout.audio_list_row_radio122566));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			
			// The scenario here is that a track index was passed to the Activity (from an
			// intent), so the track should auto play (if not already playing).
			
			if (autoPlayTrackIndex >= 0) {
				
	    		// isSameContext is true when the service holds a playlist with this one's
	    		// identity. A service paused on the same playlist stays paused; a stopped service,
	    		// or one paused on another playlist, starts the requested track.
	    		boolean isSameContext = playlist.isSamePlaylist(audioService.getPlaylist());
	    		
	    		if (audioService.isStopped()) {
	    			
	    	    	playTrack(autoPlayTrackIndex);
	    			
	    		} else if (audioService.isPaused()) {

		    		if (isSameContext == false) {
		    	    	playTrack(autoPlayTrackIndex);
		    		}
	    		}
	    		
    	    	// Cleared even when nothing was started, so the request is not retried later.
    	    	autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
				
	    	} else if (autoPlayOnStart) {

	    		boolean isSameContext = playlist.isSamePlaylist(audioService.getPlaylist());
	    		
	    		if (audioService.isStopped()) {
	    		
	    			playTrack(0);

	    		} else if (audioService.isPaused()) {
	    			
		    		if (isSameContext == false) {
		    			playTrack(0);
		    		}
	    		}
	    		
		    	autoPlayOnStart = false;
	    	}
		}
	}
	
	/**
	 * Private preferences file holding the shuffle and repeat mode names.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Resolves the shuffle mode from, in order: the saved preference, this playlist, the service,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
        	if (playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	} else {
	    		if (audioService != null) {
	    			shuffleMode = audioService.getShuffleMode();
	    		} else {
	    			shuffleMode = ShuffleMode.SEQUENTIAL;
	    		}
        	}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when nothing
	 * is saved.
	 */
	private void restoreScrollPosition() {
    	
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(listIndex);
    		}
    	}
	}

	private void saveScrollPosition() {

    	if (layoutManager != null) {
    		// -1 means no row is completely visible, as with an empty list, and is stored as 0.
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == -1) {
    			listIndex = 0;
    		}
    		
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			
	    			editor.putInt("listIndex", listIndex);
	    			
		    		if (playlist != null) {
		    			// The player state and current index are saved beside the scroll position,
		    			// in this activity's own preferences.
		    			editor.putString("playerState", playlist.playerState.name());
		    			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
	    			
	    			editor.commit();
	    		}
    		}
    	}
	}

	/**
	 * True only when both exist and the service's playlist has this playlist's identity. Most UI
	 * updates and broadcast handling are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) write-settings is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
    	
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
	}
	
	private boolean isGsmPhone() {
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True for any phone radio type, or when no TelephonyManager exists. Only PHONE_TYPE_NONE
		// gives false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Shows the spinner by expanding the refresh item's action view. If the menu is not built yet,
	 * the request is remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshProgress() {
		
		startProgressWhenReady = false;

		if (refreshMenuItem != null) {
	    	MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgressWhenReady = true;
		}
		
	}
	
	/**
	 * Collapses the spinner if it is shown and drops any deferred request.
	 */
	private void stopRefreshProgress() {
		
    	if (refreshMenuItem != null) {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		startProgressWhenReady = false;
	}
	
    /**
     * Refreshes the title, time and play/pause buttons from the service, but only while it plays
     * this playlist. The title is set only when the cached title view is null, which playTrack and
     * onStop arrange. While playing, the progress updater is started one second later.
     */
    private void updatePlaybackUi() {
    	
		if (audioService != null && isPlayingThisPlaylist()) {
			
	        if (audioService.hasTrack()) {
	    			
	    		if (trackTitleView == null) {
	    			setTrackTitle(audioService.getNowPlayingText());
	    		}

	    		int position = audioService.getPosition();
	    		if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
	    		} else {
					setCurrentTimeText("0:00");
	        	}
	    		if (audioService.isPlaying()) {
	    			if (currentTimeView != null) {
		    			currentTimeView.postDelayed(progressUpdater, 1000);
	    			}
	    		}
	        } else {
				setCurrentTimeText("0:00");
	        }

        	// Update the play/pause button for this item.

	     	updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Saves through the manager. Publishing this playlist in the shared slot before starting the
	 * service is what tells SAVE which list to write.
	 */
	private void savePlaylist() {
		
    	Intent intent = new Intent(
    			"com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.SAVE", null, 
    			this, Radio122566_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122566_playlist.json");
    	Radio122566_PlaylistManager.setSharedPlaylist(playlist);
    	startService(intent);
	}

	// Hands the newly loaded playlist to the audio service, keeping the playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {

		// Makes the service adopt newPlaylist while keeping the playing item selected. If the
		// service's playlist neither matches this screen's playlist nor shares newPlaylist's
		// identity, it returns without handing over. Otherwise the index comes from the service
		// when its item is the one now playing, else from newPlaylist by item, then by URI.
		// Example: the service is on index 4 but playing item Y, and newPlaylist holds Y at 2, so
		// 2 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist.matches(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					int playbackTrackIndex = servicePlaylist.getCurrentIndex();
					if (playbackTrackIndex == -1 || 
							AudioItem.areSame(servicePlaylist.getItem(playbackTrackIndex), audioService.getCurrentItem()) == false) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							playbackTrackIndex = newPlaylist.indexOf(nowPlayingItem);
							if (playbackTrackIndex == -1) {
								// Try to find by URI.
								playbackTrackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							playbackTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playbackTrackIndex)) {
						newPlaylist.setCurrentIndex(playbackTrackIndex);
					}
				}
				// Sync the playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with files on disk and
	 * with the playing item. It returns whether any record changed, so onPostExecute can redraw
	 * the list. owner must be set before execute, since every field is read through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Radio122566 owner;

		@Override
		protected Object doInBackground(Object[] params) {

			boolean updateNeeded = false;
			
			if (owner.playlist != null && owner.audioCacheService != null) {
				
				// Both flags are read once per pass. wifiStreaming gates whether a cached file
				// stays marked cached, and wifiCaching gates resuming queued downloads.
				boolean wifiStreaming = NetworkState.isWifi();
				boolean wifiCaching = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					
					// Audio service is bound, so sync with the active playlist.
					
					boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// Get the current playing item (if any) so future tests can use it.
					
					AudioItem currentItem = AudioItem.empty();
					// Outside this playlist, currentItem stays the empty item, so isMatch compares
					// each row against it.
					if (isSamePlaylist) {
						
						currentItem = owner.audioService.getCurrentItem();
					}
					
					int trackCount = owner.playlist.size();
					
					for (int i = 0; i < trackCount; i++) {
						
						// Checked for each track, so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String uri = item.uri;
						
						boolean isMatch = item.isSameAs(currentItem);
						
						if (owner.audioCacheService.isDownloaded(uri)) {
							
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {

								// A cached record stays cached only on Wi-Fi and only when its
								// file exists in the cache path; otherwise its cached flag is
								// cleared.
								boolean isCached = wifiStreaming && owner.audioCacheService != null && 
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
										new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();

								if (isCached == false) {
									
									owner.audioCacheService.setItemCached(uri, false);
									updateNeeded = true;
								}

							} else if (cacheItem.state == CacheState.DOWNLOADED) {

								// A DOWNLOADED record becomes cached when its file is found on
								// Wi-Fi, otherwise it falls back to NONE. Both outcomes count as a
								// change.
								boolean isCached = wifiStreaming && owner.audioCacheService != null && 
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
										new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();

								if (isCached) {
									
									owner.audioCacheService.setItemCached(uri, true);
									
								} else {
									
									// No longer on device, so set state as NONE.
									
									owner.audioCacheService.setItemState(uri, CacheState.NONE);
								}
								updateNeeded = true;
							}

							// Queued items are resumed only when downloads are allowed. PLAYING or
							// STREAMING is kept only for the current item of the playing playlist,
							// and any other row holding it becomes STOPPED.
							CacheState itemState = cacheItem.state;
							
							if (wifiCaching && itemState == CacheState.QUEUED) {
								
								// Enqueued only when the item is downloadable and not a live
								// stream.
								if (item.isDownloadable() && item.type.isLiveStream() == false) {
									owner.audioCacheService.enqueueDownload(item.uri);
								}

							} else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {

								// Only the current item of the current playlist may be
								// in the PLAYING or STREAMING state.
								
								if (isSamePlaylist == false || isMatch == false) {
									
									owner.audioCacheService.setItemState(uri, CacheState.STOPPED);
									updateNeeded = true;
								}
							}
						}

						// The current item of the playing playlist is then marked STREAMING or
						// PLAYING while playing, or PAUSED while paused; a stopped service leaves
						// the record alone.
						if (isSamePlaylist) {
							
							if (isMatch) {
								
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemState(uri, CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemState(uri, CacheState.PLAYING);
									}
									updateNeeded = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemState(uri, CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
					
				} else {

					// Audio service is not bound, so do a basic check of the cache.
					
					int trackCount = owner.playlist.size();
					
					// Without a bound audio service only the file checks run, and playback states
					// are not touched.
					for (int i = 0; i < trackCount; i++) {
						
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String uri = item.uri;
						
						if (owner.audioCacheService.isDownloaded(uri)) {
							
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							
							if (cacheItem.cached) {

								boolean isCached = wifiStreaming && owner.audioCacheService != null && 
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
										new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();

								if (isCached == false) {
									
									owner.audioCacheService.setItemCached(uri, false);
									updateNeeded = true;
								}

							} else if (cacheItem.state == CacheState.DOWNLOADED) {

								boolean isCached = wifiStreaming && owner.audioCacheService != null && 
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
										new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();

								if (isCached) {
									
									owner.audioCacheService.setItemCached(uri, true);
									
								} else {
									
									// No longer on device, so set state as NONE.
									
									owner.audioCacheService.setItemState(uri, CacheState.NONE);
								}
								updateNeeded = true;
							}
						}
					}
				}
			}
			
			return updateNeeded;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The adapter is refreshed only after a pass that was not cancelled and changed
			// something.
			if (isCancelled() == false && (Boolean) result == true) {

				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {

		}
	};


    /**
     * After the write-settings screen, a granted permission continues to the storage-permission
     * step with the parked code and index, and a refusal clears them. Other request codes go
     * straight to super.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if (requestCode == REQUEST_WRITE_SETTINGS) {
    		
			if (canWriteSettings()) {
				
				// Only allow the set if the permission is granted.
				
	    		if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
	    			checkStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
	    		}

			} else {
				
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
    		
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
	}

    
	@Override
    public void onBackPressed() {

    	super.onBackPressed();
    }
    
    
	/**
	 * Handles the transport buttons. Play, pause and stop send actions to the service. Previous
	 * and next go to the service when it plays this playlist; otherwise they only move this
	 * playlist's selection. Shuffle and repeat toggle modes.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int viewId = v.getId();
			switch (viewId) {
			
			// Play is a special case; if clicked here, really play 
			// the current track.
			
			case R.id.play: {
				if (audioService != null) {

					// Play hands this playlist to the service again and starts its current index,
					// or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, 
							audioService.getClass());
					intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
					startService(intent);
			    	
			    	getEventName();
			    	getActivityTitleForAnalytics();
				}
				break;
			}
	
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}
				break;
			}
	
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}
				break;
			}
	
			case R.id.prev: {
				
				if (isPlayingThisPlaylist()) {
					
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, 
							audioService.getClass());
					startService(intent);

				} else {
					
					if (playlist != null) {
						
						// Only the selection moves and nothing plays; the list is redrawn to show
						// the new current row.
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
	
			case R.id.next: {

				if (isPlayingThisPlaylist()) {
					
					Intent intent = new Intent(audioService.getNextAction(), null, this, 
							audioService.getClass());
					startService(intent);
					
				} else {
					
					if (playlist != null) {
						
						playlist.next(AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			
			case R.id.indicator_shuffle: {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// counts as on and is switched off.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			
			case R.id.indicator_repeat: {
				// Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF. No
				// playlist, or a null mode, is treated as OFF.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
				
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}
			
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Item ids carry the playlist index and group ids carry the command, as set in
	 * onCreateItemContextMenu. Groups 1 to 3 set a sound, 6 shows track info, 4 shares, and 11 to
	 * 19 are cache and playback commands. Known groups return true even when a check stops them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int playlistIndex = item.getItemId();
		if (playlistIndex != -1) {
			
			int groupId = item.getGroupId();
			switch (groupId) {
			
			case 1:
				if (ringtoneMenuEnabled) {
			        // Setting a sound needs two grants. Write-settings comes first, through the
			        // system screen when it is missing; external storage comes next, after which
			        // setRingtone runs.
			        if (canWriteSettings()) {
		        	    checkStoragePermissionAndSet(1, playlistIndex);
			        } else {
			        	requestWriteSettingsAndSet(1, playlistIndex);
			        }
				}
				return true;
			
			case 2:
				if (notificationSoundMenuEnabled) {
			        if (canWriteSettings()) {
		        	    checkStoragePermissionAndSet(2, playlistIndex);
			        } else {
			        	requestWriteSettingsAndSet(2, playlistIndex);
			        }
				}
				return true;
			
			case 3:
				if (alarmSoundMenuEnabled) {
			        if (canWriteSettings()) {
		        	    checkStoragePermissionAndSet(3, playlistIndex);
			        } else {
			        	requestWriteSettingsAndSet(3, playlistIndex);
			        }
				}
				return true;
			
			case 6: {
				if (playlist != null) {
					AudioItem mItem = playlist.getItem(playlistIndex);
					if (mItem != null) {
						trackInfoItem = mItem;
						// Only the item is stored here; preparing the progress dialog is what
						// starts the lookup.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			
			case 4: {
				if (shareMenuEnabled) {
					Intent intent = null;
					String message = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
			        		message = formatNowPlaying(audioItem);
		            		if (message.length() == 0) {
			        			String themeName = AppUtils.getAppName(this, themeColor);
			        			message = getString(R.string.listening_to, themeName);
		            		}
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, message);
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
				return true;
			}
			
			default:
				break;
			}
			
			int streamCommand = item.getGroupId();
			Intent intent;
			
			switch (streamCommand) {
			
			// Download, then play. A pending play intent carries the index, the playlist id, the
			// manager prefix and a pending load intent, so the service can reload this playlist
			// when the download finishes. Each PendingIntent gets its own RequestCodes.next() code
			// so the two are not merged, since PendingIntent matching ignores extras.
			case 11: {	// Download, then play when done.

				if (playlist != null) {
					AudioItem mItem = playlist.getItem(playlistIndex);
					if (mItem != null && mItem.isDownloadable() && mItem.type.isLiveStream() == false) {
						int requestCode = RequestCodes.next();
						String title = mItem.title;
						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, 
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", 
								Radio122566_PlaylistManager.getPropertyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
						}
						Intent loadIntent = Radio122566_PlaylistManager.createLoadIntent(this, "Radio122566_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent starts the service with the same URI and autoplay
							// pending intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(mItem.uri, false, true, playPendingIntent);
							} else {
					    		intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, 
					    				getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", mItem.uri);
					    		intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
					    		intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playPendingIntent);
					    		startService(intent);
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

			case 12: {	// Download.

				if (playlist != null) {
					AudioItem mItem = playlist.getItem(playlistIndex);
					if (mItem != null && mItem.isDownloadable() && mItem.type.isLiveStream() == false) {
						// Without a bound cache service the download is started by intent with
						// autoplay off; with one, the URI is simply queued.
						if (audioCacheService == null) {
				    		intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, 
				    				getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", mItem.uri);
				    		intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
				    		startService(intent);
						} else {
							audioCacheService.enqueueDownload(mItem.uri);
						}
	   				}
				}
				return true;
			}

			case 13:	// Cancel download.

				if (playlist != null && audioCacheService != null) {
					AudioItem mItem = playlist.getItem(playlistIndex);
					if (mItem != null) {
						audioCacheService.cancelDownload(mItem.uri);
	   				}
				}
	   			return true;

			case 14:
			case 15:
				playTrack(playlistIndex);
				getEventName();
		    	getActivityTitleForAnalytics();
				return true;
			
			case 16:	// Pause.
			case 17: {	// Stop.
				
				// Pause and stop apply only to the row that is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
					
					audioService.playerType = 3;
					audioService.setShuffleEnabled(getShuffleMode() != ShuffleMode.SEQUENTIAL);

					if (streamCommand == 16) {
			    		intent = new Intent(audioService.getPauseAction(), null, 
			    				this, audioService.getClass());
					} else {
			    		intent = new Intent(audioService.getStopAction(), null, 
			    				this, audioService.getClass());
					}
					startService(intent);
				}
				return true;
			}

			case 18: {	// Stop and reset the cached item.

				if (audioService != null && playlist != null) {

					boolean changed = false;
					// For the playing track, both the player position and the saved progress are
					// reset. For any other row only its saved progress is set to 0, which needs
					// the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {

						audioService.playerType = 3;
						audioService.setShuffleEnabled(getShuffleMode() != ShuffleMode.SEQUENTIAL);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 19:	// Delete.

				if (playlist != null) {
					AudioItem mItem = playlist.getItem(playlistIndex);
					if (mItem != null) {
						// Deletes the row's cached file through the bound service, or through a
						// DELETE intent when the service is not bound.
						if (audioCacheService == null) {
				    		intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, 
				    				getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", mItem.uri);
				    		startService(intent);
						} else {
							audioCacheService.deleteCache(mItem.uri);
						}
	   				}
				}
	   			return true;
				
			default:
				break;
			}
		}
				
		return super.onContextItemSelected(item);
	}
	
	
    /**
     * Sets up the screen: inflates the radio controls into the stub, wires the buttons and the
     * list, restores track-info and menu state and reads the autoplay extras. It then gets a
     * playlist: unless the manager is already loading, an expandable playlist is loaded through it
     * and a fixed one is built from resources; while a load is running, the result arrives by
     * broadcast.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Radio122566_activity_title);
    	
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
    		
    		stub.setLayoutResource(R.layout.radio_controls);
    		// With the inflated id set to NO_ID, the inflated layout keeps its own root id.
    		stub.setInflatedId(View.NO_ID);
    		
    		View inflated = stub.inflate();
    		if (inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
    	}
    	
    	playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}			
    	
    	pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}			
    	
    	stopButton = (ImageButton) findViewById(R.id.stop);
    	if (stopButton != null) {
    		stopButton.setOnClickListener(this);
    	}			
    	
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getStationId(this);
		}
		
		boolean showingGettingInfo = false;
    	if (savedInstanceState != null) {
    		
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// A saved pending item means the progress dialog was up, which makes the load below
    		// use max age 0.
    		showingGettingInfo = trackInfoItem != null;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		
    		String trackTitle = savedInstanceState.getString("StatusText");
    		statusText = trackTitle;
    		if (trackTitle != null) {
    			setTrackTitle(trackTitle);
    		}
    	    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

    	boolean fromNotification = false;
    	// Check for autoplay track index.
    	Intent incomingIntent = getIntent();
    	if (incomingIntent != null) {
    		autoPlayTrackIndex = incomingIntent.getIntExtra("AutoPlayTrack", -1);
    		fromNotification = incomingIntent.getBooleanExtra("fromNotification", false);
    	}

    	// Autoplay is for fresh launches only; a recreated activity, or a launch from the
    	// notification, does not start playback.
    	autoPlayOnStart = savedInstanceState == null && fromNotification == false;
    	
    	// When the manager is mid-load, no new request is made and the coming broadcast supplies
    	// the list.
    	boolean getPlaylist = Radio122566_PlaylistManager.isLoading(this) == false;
    	if (getPlaylist) {
    		playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio122566_track_types, R.array.Radio122566_track_files);

    		if (playlistExpandable) {

        		needRefreshAction = true;

        		// Max age 0 is used when a track-info dialog is being restored; otherwise saved
        		// playlists up to one day old are accepted.
        		loadPlaylist(showingTrackInfo || showingGettingInfo ? 0 : LOAD_MAX_AGE_MILLISECONDS);
	    	} else {
	    		
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.folder = "Radio122566/radio_playlist_22";
		    	Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
    					R.array.Radio122566_track_files, R.array.Radio122566_track_titles,
    					R.array.Radio122566_track_descriptions, R.array.Radio122566_track_types);
		    	resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
		    	resourceBuilder.shuffleMode = getShuffleMode();
		    	resourceBuilder.repeatMode = RepeatMode.OFF;
		    	resourceBuilder.id = getClass().getName();
    			// A fixed playlist is built here synchronously and needs no round trip through the
    			// manager.
    			playlist = resourceBuilder.build();
				
	    		refreshPlaylistView();
	    		
	    	}
    	} else {
    		
	    	// On a restored activity these flags came from the bundle, so they are recomputed only
	    	// for a fresh start.
	    	if (savedInstanceState == null) {
	    		
    			playlistExpandable = Playlist.isExpandable(this,
    					R.array.Radio122566_track_types, R.array.Radio122566_track_files);
	    		needRefreshAction = playlistExpandable;
    		}
			
    		// An expansion that is already running shows the spinner now, or as soon as the menu
    		// exists.
    		if (Radio122566_PlaylistManager.isExpanding(this)) {
		    	startRefreshProgress();
    		}
    	}

	    // Volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadBanner(this, layout);
	    
	    // Save the screen rotation for later (in case it changes).
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

    
    /**
     * Builds the two track-info dialogs; onPrepareDialog fills them each time they are shown.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	
		Dialog dialog;
		
		switch (id) {
		
		case DIALOG_GETTING_TRACK_INFO: {

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait cancels the running lookup and removes the dialog, so it is
			// built afresh next time. Without a running task, the cancel changes nothing here.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			
			dialog = progressDialog;
			
			break;
		}

		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
			// look up its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = 
			new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag stops onPrepareDialog from refilling the dialog, and keeps
					// onCreate from treating the dialog as open after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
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
    
	
	/**
	 * Inflates the radio options menu and either shows share as an always-visible action or
	 * removes it. The refresh item is kept only when needRefreshAction is set, and a deferred
	 * spinner starts once that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareActionEnabled) {
		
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
		
        	refreshMenuItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady) {
    			startRefreshProgress();
    		}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		// The base class's three-argument variant finishes the menu setup.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	
	/**
	 * Loads the banner again when the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		
	    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadBanner(this, layout);
	}
	
    
    /**
     * Cancels a running info lookup and stops the blinker. The service reference is dropped, so
     * late callbacks see null.
     */
    @Override
	public void onDestroy() {

    	if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
    	}
        trackInfoItem = null;
    	
        audioService = null;
    	progressBlinker.stop();

    	super.onDestroy();
    }

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean itemHandled = false;

		switch (item.getItemId()) {
		
		case R.id.refresh: {
			
			// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
			// return to it.
			saveScrollPosition();

			expandPlaylist();
	    	getEventName();
	    	getActivityTitleForAnalytics();
			itemHandled = true;
			break;
		}
		
		case R.id.share: {
			// Share text comes from the service's now-playing text, skipping the no_track message,
			// plus the URI of a remote item. Failing that it comes from this playlist's current
			// item, and it falls back to the app name when still empty.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				// The audio service has a track, so use that info for the sharing message.
				String nowPlaying = audioService.getNowPlayingText();
        		if (nowPlaying != null && nowPlaying.length() > 0 && 
        				nowPlaying.equals(getString(R.string.no_track)) == false) {
        			message = getString(R.string.listening_to, nowPlaying);
        		}
        		AudioItem nowPlayingItem = audioService.getCurrentItem();
        		if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
        			message += message.length() > 0 ? " " : "";
        			message += nowPlayingItem.uri;
        		}
        		
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		message = formatNowPlaying(playlist.getCurrentItem());
			}
    		if (message.length() == 0) {
    			String themeName = AppUtils.getAppName(this,  themeColor);
    			message = getString(R.string.listening_to, themeName);
    		}

    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(Intent.EXTRA_TEXT, message);
	        startActivity(intent);
			itemHandled = true;
			break;
		}
		
		case R.id.goto_current_track:
			itemHandled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
			itemHandled = true;
			break;
			
		default:
			break;
		}
		
        if (itemHandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Saves the scroll position each time the activity leaves the foreground, and clears
	 * retainingConfig.
	 */
	@Override
	public void onPause() {
	
		super.onPause();

		saveScrollPosition();

		retainingConfig = false;
	}
	
	
	/**
	 * For the info dialog, fills each section from the trackInfo fields and hides its heading,
	 * line and text when the value is empty. For the progress dialog, starts the lookup that suits
	 * the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		
		case DIALOG_TRACK_INFO: {
			
			// Nothing to fill when the dialog was closed or its view was never built.
			if (showingTrackInfo == false || trackInfoView == null) {
				return;
			}

			TextView textView;
			View headerView;
			View lineView;
			
			// Set title.
	        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        if (textView != null) {
	        	textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
	        			trackInfoTitle : getString(R.string.track_has_no_title));
	        }
	        
	        // Artist.
			headerView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.VISIBLE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.VISIBLE);
				}
	        	if (textView != null) {
	        		textView.setText(trackInfoArtist);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.GONE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.GONE);
				}
	        	if (textView != null) {
	        		textView.setVisibility(View.GONE);
	        	}
	        }

	        // Album.
			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.VISIBLE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.VISIBLE);
				}
	        	if (textView != null) {
	        		textView.setText(trackInfoAlbum);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.GONE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.GONE);
				}
	        	if (textView != null) {
	        		textView.setVisibility(View.GONE);
	        	}
	        }

	        // Year.
			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.VISIBLE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.VISIBLE);
				}
	        	if (textView != null) {
	        		textView.setText(trackInfoYear);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.GONE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.GONE);
				}
	        	if (textView != null) {
	        		textView.setVisibility(View.GONE);
	        	}
	        }

	        // Shoutcast status.
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.VISIBLE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.VISIBLE);
				}
	        	if (textView != null) {
	        		textView.setText(trackInfoShoutcast);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.GONE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.GONE);
				}
	        	if (textView != null) {
	        		textView.setVisibility(View.GONE);
	        	}
	        }
	        
	        // Description.
			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.VISIBLE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.VISIBLE);
				}
	        	if (textView != null) {
	        		textView.setText(trackInfoDescription);
	        		textView.setVisibility(View.VISIBLE);
	    	        final ScrollView scroller = 
	    	        		(ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    	        if (scroller != null) {
	    	        	// Posted so the scroll runs after the dialog has laid out the new
	    	        	// description text.
	    	        	scroller.post(new Runnable() {
	    	        		
	    	        		@Override
	    					public void run() {
	    	        			scroller.scrollTo(0, trackInfoScrollY);
	    	        		}
	    	        	});
	    	        }
	        	}
	        } else {
	        	if (headerView != null) {
	        		headerView.setVisibility(View.GONE);
	        	}
	        	if (lineView != null) {
	        		lineView.setVisibility(View.GONE);
				}
	        	if (textView != null) {
	        		textView.setVisibility(View.GONE);
	        	}
	        }

	        break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			// Get info for current track.
			
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// A live stream gets a remote lookup only when isNewHtml accepts its URI;
				// otherwise the dialog shows at once with no stream info.
				if (audioItem.type.isLiveStream()) {
					
					// Stream item.
					
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						Radio122566RemoteTrackCallback remoteTrackCallback = 
								new Radio122566RemoteTrackCallback(this, audioItem);
						RemoteInfoTask remoteTask = new RemoteInfoTask(remoteTrackCallback);
						trackInfoTask = remoteTask;
				        remoteTask.execute(audioItem.uri);
						return;
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {

					trackInfoItem = audioItem;
		            Radio122566LocalTrackCallback itemCallback = new Radio122566LocalTrackCallback(this, audioItem);
					if (audioItem.isAsset()) {
						
						// Asset item.
						
						AssetInfoTask assetTask = new AssetInfoTask(itemCallback);
						trackInfoTask = assetTask;
						try {
							String assetFilePath = audioItem.uri;
							// Asset paths are relative to the playlist folder. For folder
							// "Radio122566/radio_playlist_22" and URI "track1.mp3", the file
							// opened is "Radio122566/radio_playlist_22/track1.mp3". A null or
							// empty folder leaves the URI as it is.
							String folder = playlist != null ? playlist.folder : "Radio122566/radio_playlist_22";
							if (folder != null && "".equals(folder) == false) {
								assetFilePath = folder + "/" + assetFilePath;
							}
			        		assetTask.execute(getAssets().openFd(assetFilePath));
						} catch (IOException e) {
							// An asset that cannot be opened clears the pending lookup and reports
							// through the posted error runnable instead of a result.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
					    		handler.post(new Radio122566AssetErrorRunnable(this, audioItem));
							}
						}
						
					} else {
						
						// Local/remote item.
						
						StreamInfoTask streamTask = new StreamInfoTask(itemCallback);
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item, the posted runnable reports that there is no track.
				if (handler != null) {
					handler.post(new Radio122566NoTrackRunnable(this));
				}
			}
			break;
		}

		default:
			break;
		}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	
    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm, and sets the sound only
     * when the first result is granted. An empty result array means the request was cancelled. The
     * parked request is cleared for every code.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) {
    	
    	switch (requestCode) {

		case 1:	// Ringtone
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:	// Notification sound
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:	// Alert sound
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
        default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
    }
    
    
	/**
	 * When a stopped activity returns with a manager-backed playlist, the ad is refreshed and the
	 * manager's status picks the action. EXPANDED re-expands, SAVED reloads with the one-day age,
	 * and other states do nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		
    	if (playlistExpandable) {

    		AdManager.refresh();

        	PlaylistStatus pl = Radio122566_PlaylistManager.readStatus(this);
            if (pl == PlaylistStatus.EXPANDED) {
            	
            	expandPlaylist();

            } else if (pl == PlaylistStatus.SAVED) {
            	
	        	loadPlaylist(LOAD_MAX_AGE_MILLISECONDS);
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


	/**
	 * Marks that the activity is being recreated with a retained instance; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Writes the track-info fields, menu flags and title under the keys onCreate reads. The
	 * description scroll is taken from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only while a lookup is waiting, which is how onCreate knows
		// the progress dialog was up.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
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
	 * Reads the player type and binds the audio service unless it is bound or a bind is pending.
	 * It then registers any of the three receivers not yet registered and refreshes the controls.
	 */
	@Override
	public void onStart() {

		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
    	
        if (audioServiceBound == false && bindPending == false) {
        	
    		bindPending = true;
        	
        	Intent intent = new Intent(
        			"com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
        	// BIND_AUTO_CREATE creates the service if needed; the binder then arrives in
        	// audioServiceConnection.
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

   		if (audioServiceReceiver == null) {
	    	
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null) {
	    		localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	    	}
		}
   		
   		if (setRingtoneReceiver == null) {
   			
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
	    		localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	    	}
		}
   		
   		if (playlistManagerReceiver == null) {

        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
	    	}
		}

   		updatePlaybackUi();
	}
	
	
    /**
     * Mirror of onStart: saves the playlist unless the manager is already saving, cancels the
     * cache pass, unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
	public void onStop() {
    	
    	super.onStop();

    	if (playlistExpandable && Radio122566_PlaylistManager.isSaving(this) == false) {
    		savePlaylist();
    	}
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

        if (audioServiceBound || bindPending) {
        	unbindService(audioServiceConnection);
			audioServiceBound = false;
        	bindPending = false;
        }
        
		if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }

		if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again. A null title view also
        // makes updatePlaybackUi set the title.
        trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
    }
	

    private int swatchColor;
    
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

		// A swatch color of -1 leaves the controls' background unchanged. The swatch text color
		// goes to applyToolbarTheme, where -1 means the theme's primary color.
		if (swatchColor != -1) {
			
			// We got a swatch color, so save that for use with the mini player.
			this.swatchColor = swatchColor;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyToolbarTheme(swatchTextColor);
	}

    
	@Override
	protected void onUserLeaveHint() {
	}

	
    @Override
	protected void setContentView() {

    	setContentView(R.layout.audio_main);
    }


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio122566_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    
	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored; otherwise the tapped row plays.
		if (position >= 0) {
        	playTrack(position);

        	getEventName();
        	getActivityTitleForAnalytics();
		}
	}
    
	
	/**
	 * Builds a row's long-press menu. Each entry's group id is the command and its item id is the
	 * row's playlist index, which onContextItemSelected decodes. The ringtone entry appears only
	 * on devices with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {

		if (playlist != null && playlist.isValidIndex(playlistIndex)) {

			AudioItem item = playlist.getItem(playlistIndex);
			if (item != null) {
	   	    	menu.setHeaderTitle(item.title);
	   	    	menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
	    	} else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
			
	        if (ringtoneMenuEnabled && isGsmPhone()) {
	        	menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
	        }

	        if (notificationSoundMenuEnabled) {
	        	menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
	        }

	        if (alarmSoundMenuEnabled) {
	        	menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
	        }
			
			if (shareMenuEnabled) {
	        	menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
