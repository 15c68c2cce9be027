/*
 * Shows this station's radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while an AudioCacheService keeps per-track download records. On creation the list
 * is either built at once from resource arrays or, when it is expandable, requested from
 * Radio192406_PlaylistManager, whose broadcasts later deliver the finished list to the adapter and
 * the service. Local broadcasts from the audio service update the title, elapsed time, seek bar,
 * play/pause buttons and blink timer. Receivers and the service binding are set up in onStart and
 * released in onStop. Context-menu choices cover track info, sharing, cache actions and setting a
 * track as ringtone, notification or alarm sound, each behind its permission flow.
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

import com.mivorio.dev531981.app502656.AudioService.PlaybackState;
import com.mivorio.dev531981.app502656.CacheItem.CacheState;
import com.mivorio.dev531981.app502656.Playlist.AdvanceReason;
import com.mivorio.dev531981.app502656.Playlist.ExpandMode;
import com.mivorio.dev531981.app502656.Playlist.RepeatMode;
import com.mivorio.dev531981.app502656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio192406 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the managed-dialog calls; onCreateDialog and onPrepareDialog switch on them,
	 * and dialog 3 (getting info) hands over to dialog 2 (showing info) once a lookup finishes.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume or
	 * drop the pending ringtone request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
	 * carries the track index; onCreateItemContextMenu here adds the track-info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_TIME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;
	
	private static boolean firstRun = true;
	/**
	 * -1 means the id has not been read yet; onCreate fills it from AppUtils, and it names the app
	 * in the fallback share text.
	 */
	int stationId = -1;
	/**
	 * Vertical scroll of the track-info dialog, saved while the dialog shows and re-applied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog, saved and restored with the instance state; onPrepareDialog
	 * hides every section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null only while a lookup is pending, and saved so a
	 * recreated activity knows one was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Compared with a track URI by isNewBadHtml and carried through instance state; volatile
	 * because lookup callbacks may touch it off the main thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True while dialog 2 is open; onPrepareDialog only fills the views when it is set, and the
	 * dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * One Toast is reused so a new message replaces the old one instead of queueing behind it.
	 */
	private Toast toast = null;
	private int swatchColor;
	/**
	 * Translucent white until applyToolbarColor replaces it with the given accent or the theme's
	 * primary color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * audioBinding is set as soon as bindService is called and audioBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Gates for the matching context-menu entries and their handlers; each starts false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareAction = false;
	/**
	 * Toggled by each blink tick to alternate the elapsed-time view between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread;
	 * track-info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int lastRotation = -1;
	/**
	 * Refresh menu item whose action view shows progress; null when the menu has not been created
	 * or the item was removed.
	 */
	private MenuItem refreshItem;
	private boolean retainingInstance;
	/**
	 * Set when refreshing starts before the menu exists; onCreateOptionsMenu then starts the
	 * progress view and stopRefreshing clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Pending auto-play requests, consumed by whichever comes first of onServiceConnected and
	 * refreshList; autoPlayTrack of -1 means no specific track.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private AdLoader adLoader;
	/**
	 * Last text shown as the track title, kept even when the view is missing so instance state can
	 * restore it.
	 */
	private String m_statusText;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * Ringtone-type request and track index waiting on a permission answer; -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Connection to AudioService. On connect it shares our playlist with the service or adopts the
	 * service's own copy, then fires any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is read through the binder's reference, so the code below still
			// checks audioService for null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioBound = true;
			
			// Shows the service's title, time and buttons right away; updateProgress does nothing
			// unless the service is on our list.
			updateProgress();

			// A service paused on our list should not blink its time display, so the timer is
			// stopped.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				
				// An idle service with no tracks gets our list, with player type 3 and auto-play
				// off.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same list, its instance replaces ours so
					// index and play state match, and the adapter is given it too; a different
					// non-empty list is left untouched.
					if (playlist.isSamePlaylist(activePlaylist)) {
						playlist = activePlaylist;
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				
				// Auto-play is allowed only when it would not cut into this list's own session:
				// stopped, or paused on another list. Example: paused on our list gives false, so
				// a paused track is not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying());
				// A specific track wins over playing from the start; both requests are cleared
				// even when playback was skipped, so a later reconnect does not replay them.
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
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService, which holds the per-URI download records used by the cache
	 * actions and CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			// Points the cache service at its shared data file, then merges in the records saved
			// under this activity's file name.
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadAndMerge("Radio192406_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On disconnect the bound flag drops and adLoader is cleared.
			cacheBound = false;
			adLoader = null;
		}
	};
	
	/**
	 * Background pass that reconciles each playlist track's cache record with the file on disk and
	 * with the service's current track. It returns a Boolean telling whether any record changed,
	 * and onPostExecute redraws the list only then. The activity field must be set before execute,
	 * since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio192406 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				// validFile below stays false unless isWifi() is true, so off that network each
				// cached entry is marked uncached and each DOWNLOADED entry is reset to NONE.
				boolean wifiOnly = NetworkState.isWifi();
				boolean enableDownloads = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another list AudioItem.empty() is compared instead; isCurrentTrack only
					// counts together with isCurrentList.
					AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked per track so a cancel from onStop ends the loop early; the
						// partial result is then dropped by onPostExecute.
						if (isCancelled()) {
							break;
						}
						
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								
								// A cached record keeps its flag only when its named file exists;
								// otherwise it is marked uncached.
								if (item.cached) {
									boolean validFile = false;
									
									if (wifiOnly && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getCachePath(item.fileName));
										validFile = file.exists();
									}
									
									if (!validFile) {
										activity.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									boolean validFile = false;

									if (wifiOnly && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getCachePath(item.fileName));
										validFile = file.exists();
									}
									
									if (validFile) {
										activity.cacheService.setItemCached(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheState.NONE);
									}
									
									changed = true;
								}

								// The state comes from the record fetched above, before the
								// updates in this pass.
								CacheState state = item.state;
								
								// Queued tracks are re-queued when downloads are allowed, but only
								// downloadable non-live ones; a track still marked PLAYING or
								// STREAMING that is not the service's current track is reset to
								// STOPPED.
								if (enableDownloads && state == CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(track.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack)) {
									activity.cacheService.setItemState(uri, CacheState.STOPPED);
									changed = true;
								}
							}
								
							// the current track gets its state from the audio service
							if (isCurrentList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									// currently either streaming or downloaded
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(uri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemState(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; queue and playback
					// states are not touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);

								if (item.cached) {
									boolean validFile = false;
									
									if (wifiOnly && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getCachePath(item.fileName));
										validFile = file.exists();
									}
									
									if (!validFile) {
										activity.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									boolean validFile = false;

									if (wifiOnly && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getCachePath(item.fileName));
										validFile = file.exists();
									}
									
									if (validFile) {
										activity.cacheService.setItemCached(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheState.NONE);
									}
									
									changed = true;
								}
							}
						}
					}
				}
			}
			
			// The Boolean result is autoboxed here and unboxed in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(final Object result) {
			// Redraws only for a finished pass that changed something and while the list view
			// still exists.
			if (!isCancelled() && ((Boolean)result).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; ticks are skipped while
	 * the view has not been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Writes the service position to the seek bar and time text, then posts itself again one
	 * second later for as long as the service is playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
	        		int position = audioService.getPosition();
	        		
	        		// A position of -1 shows "0:00"; the seek bar receives -1, which ProgressBar
	        		// clamps to its minimum.
	        		if (position != -1) {
	        			seekBar.setProgress(position);
	        			
	        			String text = TimeFormatter.format(position);
	        			setCurrentTime(text);
	        		} else {
	        			seekBar.setProgress(position);
	        			setCurrentTime("0:00");
	        		}
        		
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
        		} else {
	        		int position = audioService.getPosition();
	        		
	        		if (position != -1) {
	        			String text = TimeFormatter.format(position);
	        			setCurrentTime(text);
	        		} else {
	        			setCurrentTime("0:00");
	        		}
        		
	        		if (audioService.isPlaying()) {
	        			currentTimeView.postDelayed(progressUpdater, 1000);
	        		}
        		}
        	}
        }
    };
	
	/**
	 * Control views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
	 * they are found again later.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        int titleResId = R.string.Radio192406_activity_title;
        setToolbarTitle(titleResId);

    	// The stub is replaced by the radio controls layout; NO_ID as inflated id keeps the ids
    	// defined inside that layout.
    	final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if (stub != null) {
	    	stub.setLayoutResource(R.layout.radio_controls);
	    	stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
    	}
        
        // Each control found gets this activity as click listener; onClick tells them apart by
        // view id.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Guards against overwriting an id already set on this instance.
        if (stationId == -1) {
        	stationId = AppUtils.getStationId(this);
        }
        
        boolean gettingTrackInfo;
        // Restores dialog texts, the pending lookup, the title and the refresh flags after
        // recreation.
        if (savedInstanceState != null) {
        	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = gettingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		// A saved pending item means a lookup was under way, which counts as getting track
        		// info.
        		gettingTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	m_statusText = savedInstanceState.getString("StatusText");
        	if (m_statusText != null) {
        		setTrackTitle(m_statusText);
        	}
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	gettingTrackInfo = false;
        }
        
        Intent intent = getIntent();
    	boolean fromNotification = false;
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
    	// Auto-play only on a fresh launch that did not come from the notification. Example: after
    	// a rotation savedInstanceState is non-null, so both requests are dropped.
    	this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
    	if (!this.autoPlayOnStart) {
    		autoPlayTrack = -1;
    	}
        
        // When the manager is idle, the list is loaded for an expandable playlist or built right
        // here otherwise.
        if (!Radio192406_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192406_track_types, R.array.Radio192406_track_files);
	        
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	
	        	// Max age is 0 when a track-info dialog was showing or being fetched, else 24 × 60
	        	// × 60 × 1000 = 86,400,000 ms.
	        	boolean recentlySaved = (!showingTrackInfo && !gettingTrackInfo) ? false : true;
	        	long maxAge = recentlySaved ? 0 : 24 * 60 * 60 * 1000;
	        	loadPlaylist(maxAge);
	        } else {
	        	// A non-expandable list is built synchronously from the four resource arrays and
	        	// shown at once.
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	builder.folder = "Radio192406/radio_playlist_48";
	        	Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio192406_track_files, R.array.Radio192406_track_titles, R.array.Radio192406_track_descriptions, R.array.Radio192406_track_types);
	        	resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
	        	resourceBuilder.shuffleMode = getShuffleMode();
	        	resourceBuilder.repeatMode = RepeatMode.OFF;
	        	resourceBuilder.id = getClass().getName();
	        	
	        	playlist = resourceBuilder.build();
	        	
	        	refreshList();
	        }
        } else {
        	// With the manager busy, the flags are only computed on a fresh start; after
        	// recreation they were restored above.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio192406_track_types, R.array.Radio192406_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	// Shows refresh progress; if the menu does not exist yet, startRefreshing leaves
        	// startProgressWhenReady set for onCreateOptionsMenu.
        	if (Radio192406_PlaylistManager.isExpanding(this)) {
        		startRefreshing();
        	}
        }
        
		// hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, parentLayout);
        
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
        	// The display rotation at creation is recorded in lastRotation.
        	lastRotation = display.getRotation();
        }
        
        // -1 is 0xFFFFFFFF as an int, so applyToolbarColor takes its theme-color branch.
        applyToolbarColor(-1);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the scroll position and current track before the activity leaves the foreground.
		saveListPosition();
		
		// Cleared here and set again by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds with a START action and player type 3; audioBinding blocks a second bind until
        // onStop releases this one.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
        	Intent startServiceIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
        	startServiceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
        	bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
		// Each receiver is registered with the LocalBroadcastManager once per start; onStop
		// unregisters and nulls it so the next onStart registers again.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver();
			
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}

		// Brings the controls in line with the service if it is already bound.
		updateProgress();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Radio192406_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // Unbinding also covers a bind that has not connected yet.
        if (audioBound || audioBinding) {
        	unbindService(audioConnection);
        	audioBound = false;
        	audioBinding = false;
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
        
        // Clearing the cached title view makes the next updateProgress rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshing();
	}
	
	@Override
	public void onDestroy() {
		// Cancels any running lookup and clears the service reference before the base class tears
		// down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		// Stops the blink timer so no further ticks run for this instance.
		blinkTimer.stop();
		
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		// Inflates the shared audio layout that holds the list, controls stub and ad container.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192406_activity_title);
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
		// Class names from a shared resource array, read fresh on each call.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// An opaque white swatch (0xFFFFFFFF) is ignored; any other color paints the controls bar.
		if (swatchColor != 0xFFFFFFFF) {
			this.swatchColor = swatchColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		
		// An accent of 0xFFFFFFFF makes applyToolbarColor fall back to the theme color.
		applyToolbarColor(accentColor);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Set when state is retained for a configuration change; onPause clears it.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item is saved only while a lookup is pending, so onCreate can tell a lookup was
		// running.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the last
		// stored value is saved.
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
		
		outState.putString("StatusText", m_statusText);
	}

	@Override
	protected void onRestart() {
        super.onRestart();
        
        // Only expandable lists react: an EXPANDED status expands again and SAVED reloads with a
        // 24-hour max age; other statuses do nothing.
        if (playlistExpandable) {
        	AdManager.refresh();
        	
			PlaylistStatus status = Radio192406_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
		        expandPlaylist();
		    } else if (status == PlaylistStatus.SAVED) {
		    	loadPlaylist(24 * 60 * 60 * 1000);
		    }
        }
	}
	
	@Override
	public void onResume() {
        super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private boolean canWriteSettings() {
		boolean permission = true;
		
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permission = Settings.System.canWrite(this);
		}
		
		return permission;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
		// Back from the write-settings screen: a granted permission resumes the pending request, a
		// refusal drops it; the result always reaches the base class.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction the share item is pinned to the toolbar with an icon; otherwise it
		// is removed.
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
		
        // The refresh item stays only for expandable lists; a refresh requested before the menu
        // existed starts now.
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	
            if (startProgressWhenReady) {
            	startRefreshing();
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
	 * Called by the lookup callbacks; work is posted to the handler so dialog calls run on the UI
	 * thread. Clearing the task and item first ends the pending state before the progress dialog
	 * is removed and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo si) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
		        	removeDialog(DIALOG_GETTING_TRACK_INFO);
		        	
		        	// StreamInfo.empty() is compared by reference and means no stream data.
		        	if (si != null && si != StreamInfo.empty()) {
		        		String lineSeparator = System.getProperty("line.separator");
		        		
		            	String songTitle = si.getSongTitle();
		            	boolean hasTrackTitle = songTitle.length() > 0;
		        		// With a song title the dialog title has the track title, a blank line and
		        		// the song; example: "Station" and "Song" give "Station", line break, line
		        		// break, "Song".
		        		trackInfoTitle = hasTrackTitle ? audioItem.title + lineSeparator + lineSeparator + songTitle : audioItem.title;
		            	trackInfoAlbum = "";
		            	trackInfoArtist = "";
		            	trackInfoYear = "";
		            	
		            	// Status 0 reads offline and any other value online, followed by listener
		            	// counts, peak, maximum and bitrate on separate lines.
		            	trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
		            	
		            	trackInfoShoutcast += lineSeparator;
		            	trackInfoShoutcast += getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners);
		            	trackInfoShoutcast += lineSeparator;
		            	trackInfoShoutcast += getString(R.string.metadata_peak_listeners, si.peakListeners);
		            	trackInfoShoutcast += lineSeparator;
		            	trackInfoShoutcast += getString(R.string.metadata_max_listeners, si.maxListeners);
		            	trackInfoShoutcast += lineSeparator;
		            	trackInfoShoutcast += getString(R.string.metadata_bitrate, si.bitrate);

		            	trackInfoDescription = audioItem.description;
		        	} else {
		            	trackInfoTitle = audioItem.title;
		            	trackInfoAlbum = "";
		            	trackInfoArtist = "";
		            	trackInfoYear = "";
		            	trackInfoShoutcast = "";
		            	trackInfoDescription = audioItem.description;
		        	}
		        	
		        	// A new lookup is shown from the top.
		        	trackInfoScrollY = 0;
		        	
		        	showingTrackInfo = true;
		    		showDialog(DIALOG_TRACK_INFO);

		    		final String fAudioUri = audioItem.uri;
		    		isNewBadHtml(fAudioUri);
				}
				
			});
		}
	}
	
	/**
	 * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(String audioUri) {
		return audioUri != null && !audioUri.equals(lastBadHtml);
	}

	/**
	 * The steps below serve the track-info helper classes. This one ends a lookup: no task is
	 * left to cancel and no item waits for its info.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
	 * trackInfo fields each time it is shown.
	 */
	void refreshTrackInfoViews() {
	}

	/**
	 * A new track's info is shown from the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Dialogs are built once per id; onPrepareDialog fills them on each showDialog.
	    Dialog dialog = null;
	    
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
			    dialog = new AlertDialog.Builder(this)
				    .setTitle(R.string.track_info_dialog_title)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so a later save does not bring
							// the dialog back.
							showingTrackInfo = false;
						}})
				   .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}}).create();
			    
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
		        // Indeterminate progress shown while a lookup runs.
		        dialog = new ProgressDialog(this);
		        ProgressDialog pd = (ProgressDialog)dialog;
		        pd.setMessage(getString(R.string.getting_track_info));
		        pd.setIndeterminate(true);
		        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel the task
						if (trackInfoTask != null) {
							// Cancelling the progress dialog cancels the task and removes the
							// dialog, so the next showDialog rebuilds and prepares it afresh.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // Runs on each showDialog, after onCreateDialog on the first.
	    super.onPrepareDialog(id, dialog);
	    
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Fills dialog 2 from the trackInfo fields; each of artist, album, year, stream
				// status and description is shown with its heading and divider only when its text
				// is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
			    	TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			    	if (tv != null) {
			    		// A missing or empty title shows the "no title" string instead.
			    		tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			    	}
			    	
			    	final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    	final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    	final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    		if (artistHeading != null) {
			    			artistHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (artistLine != null) {
			    			artistLine.setVisibility(View.VISIBLE);
			    		}
			    		if (artistTextView != null) {
			    			artistTextView.setText(trackInfoArtist);
			    			artistTextView.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (artistHeading != null) {
			    			artistHeading.setVisibility(View.GONE);
			    		}
			    		if (artistLine != null) {
			    			artistLine.setVisibility(View.GONE);
			    		}
			    		if (artistTextView != null) {
			    			artistTextView.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    	final View albumLine = trackInfoView.findViewById(R.id.album_line);
			    	final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    		if (albumHeading != null) {
			    			albumHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (albumLine != null) {
			    			albumLine.setVisibility(View.VISIBLE);
			    		}
			    		if (albumTextView != null) {
			    			albumTextView.setText(trackInfoAlbum);
			    			albumTextView.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (albumHeading != null) {
			    			albumHeading.setVisibility(View.GONE);
			    		}
			    		if (albumLine != null) {
			    			albumLine.setVisibility(View.GONE);
			    		}
			    		if (albumTextView != null) {
			    			albumTextView.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    	final View yearLine = trackInfoView.findViewById(R.id.year_line);
			    	final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    		if (yearHeading != null) {
			    			yearHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (yearLine != null) {
			    			yearLine.setVisibility(View.VISIBLE);
			    		}
			    		if (yearTextView != null) {
			    			yearTextView.setText(trackInfoYear);
			    			yearTextView.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (yearHeading != null) {
			    			yearHeading.setVisibility(View.GONE);
			    		}
			    		if (yearLine != null) {
			    			yearLine.setVisibility(View.GONE);
			    		}
			    		if (yearTextView != null) {
			    			yearTextView.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    	final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			    	final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    		if (shoutcastHeading != null) {
			    			shoutcastHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (shoutcastLine != null) {
			    			shoutcastLine.setVisibility(View.VISIBLE);
			    		}
			    		if (shoutcastTextView != null) {
			    			shoutcastTextView.setText(trackInfoShoutcast);
			    			shoutcastTextView.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (shoutcastHeading != null) {
			    			shoutcastHeading.setVisibility(View.GONE);
			    		}
			    		if (shoutcastLine != null) {
			    			shoutcastLine.setVisibility(View.GONE);
			    		}
			    		if (shoutcastTextView != null) {
			    			shoutcastTextView.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    	final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    	final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    		if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (descriptionLine != null) {
			    			descriptionLine.setVisibility(View.VISIBLE);
			    		}
			    		if (descriptionTextView != null) {
			    			descriptionTextView.setText(trackInfoDescription);
			    			descriptionTextView.setVisibility(View.VISIBLE);
			    			
		        			// The scroll is applied in a posted runnable so it runs after the
		        			// dialog is laid out; it only happens when a description is shown.
		        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    	        	if (scrollView != null) {
		    	        		
		    	        		scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
		    	        			
		    	        		});
		    	        	}
			    		}
			    	} else {
			    		if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.GONE);
			    		}
			    		if (descriptionLine != null) {
			    			descriptionLine.setVisibility(View.GONE);
			    		}
			    		if (descriptionTextView != null) {
			    			descriptionTextView.setVisibility(View.GONE);
			    		}
			    	}
					
				}
				
				break;
			}
			// Preparing dialog 3 starts the lookup for trackInfoItem; its callbacks end in
			// showTrackInfo, which swaps this dialog for dialog 2.
			case DIALOG_GETTING_TRACK_INFO: {
				if (trackInfoItem != null) {
			    	final AudioItem audioItem = trackInfoItem;
			    	
					// Live streams are queried remotely only when isNewBadHtml allows it;
					// otherwise dialog 2 opens with no stream data.
					if (audioItem.type.isLiveStream()) {
						
						if (isNewBadHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							
					        RemoteInfoTask.DownloadListener2 trackResolverListener = new Radio192406ResolveListener(this, audioItem);
							
							RemoteInfoTask trackResolverTask = new RemoteInfoTask(trackResolverListener);
							trackInfoTask = trackResolverTask;
							trackResolverTask.execute(new String[]{audioItem.uri});

						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
						
					} else {
						trackInfoItem = audioItem;
						
						TrackInfoCallback streamInfoTaskListener = new Radio192406TrackInfoLoadedCallback(this, audioItem);
						
						// Assets are opened from the playlist folder. Example: folder
						// "Radio192406/radio_playlist_48" and URI "a.mp3" give
						// "Radio192406/radio_playlist_48/a.mp3"; a null or empty folder uses the
						// URI alone.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoTaskListener);
							trackInfoTask = assetInfoTask;
							
							try {
								String audioUri = audioItem.uri;
								String folder = playlist != null ? playlist.folder : "Radio192406/radio_playlist_48";
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioUri : audioUri;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								
								trackInfoTask = null;
								trackInfoItem = null;
								
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, StreamInfo.empty());
										}
									});
								}
							}
						} else {
				            // Other tracks read their metadata from the URI in a StreamInfoTask.
				            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoTaskListener);
				            trackInfoTask = streamInfoTask;
				            // get song title info from metadata
				            streamInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here fall through to the base class.
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
		        result = true;
		        break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is replaced by the expanded one.
				saveListPosition();
				expandPlaylist();
				
		        getEventName();
		        getActivityTitleForAnalytics();
		        
		        result = true;
				break;
			}
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				// Both shuffle items set the mode silently, since the message is null.
				ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				
				break;
			}
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				// Repeat changes need a playlist; without one the item passes to the base class.
				if (playlist != null) {
					RepeatMode repeatMode = item.getItemId() == R.id.repeat_mode_off
											? RepeatMode.OFF
											: item.getItemId() == R.id.repeat_mode_single
											? RepeatMode.ONE_TRACK
											: RepeatMode.ALL_TRACKS;
							
					setRepeatMode(repeatMode, null);
					
					result = true;
				}
				
				break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
		        result = true;
				break;
			}
			
			case R.id.share: {
				String sharedText = "";
				
				// A track on the service gives "listening to" its now-playing text, skipping the
				// "no track" placeholder, followed by a space and the URI for a remote item.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();

					sharedText = getListeningText(audioItem);
				}
				
				// With no text at all the share names the app.
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);
				
		        result = true;
		        break;
			}
		}
		
	    return result || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int index) {
		// Entries are added only for a valid index; the item id of each entry carries the index
		// back to onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs telephony on the device.
			if (canSetRingtone && isPhoneAvailable()) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (canSetNotification) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (canSetAlarm) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (canShare) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				// Play hands our list to the service and starts the current index, or index 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
						
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
					startService(intent);
					
			        getEventName();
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
				// Prev and next go to the service while it plays our list; otherwise only our
				// list's index moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {					
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				ShuffleMode shuffler = getShuffleMode();
				
				if (shuffler == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
				// missing list or mode counts as OFF.
				RepeatMode repeater = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				
				switch (repeater) {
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
			}
		}
	}
	
	private void setTrackTitle(final String title) {
		// The text is recorded even when the view is missing, so it can still be saved and
		// restored.
		m_statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(final String time) {
		// The time view is looked up once and cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Selects the track in our list, then asks the service to play it. The track is read from the
	 * adapter, so without an adapter or service nothing starts.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioItem track;
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(index);
		} else {
			track = null;
		}
		
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Clearing the cached title view makes updateProgress rewrite the title from the
				// service.
				trackTitleView = null;
				
		        // If the service is not bound yet the play intent is reused to bind;
		        // onServiceConnected then updates the controls.
		        if (!audioBound) {
		        	audioBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		        } else {
		        	updateProgress();
		        }
			}
		}
	}
	
	/**
	 * Does nothing unless the service is on our list. It fills the title only when the view is not
	 * cached yet, shows the position, and starts progressUpdater one second later while playing.
	 */
	private void updateProgress() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Pause shows and play hides only when playback runs on our list. Example: playing=true while
	 * the service plays another list leaves play visible.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean playerActive = playing && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playerActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playerActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * With the refresh item present its action view is expanded at once; otherwise the request
	 * waits for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		boolean startWhenReady = true;
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		
		startProgressWhenReady = startWhenReady;
	}
	
	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Gives the manager a playlist carrying this activity's folder, modes and id, then asks it to
	 * expand from the resource arrays and save the result; completion arrives as a
	 * PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192406_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192406/radio_playlist_48";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        
        Radio192406_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192406_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192406_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192406_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192406_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192406_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshing();
	}
	
	/**
	 * Asks the manager to read the saved list, passing the given max age; the outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.action.LOAD", null, this, Radio192406_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192406_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}
	
	/**
	 * The list is handed to the manager before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.action.SAVE", null, this, Radio192406_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192406_playlist.json");
		Radio192406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * The adapter is created once and later only given the new playlist. Auto-play then fires only
	 * while the service is stopped or paused on a different list, and each pending request is
	 * consumed.
	 */
	private void refreshList() {
		// Without the list view there is nothing to refresh.
		if (recyclerView == null) {
			return;
		}
	        
        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192406));
        } else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
       }
        
    	// Scrolls to the saved position once the adapter has the list.
    	restoreListPosition();
    	
    	// Without a bound service the auto-play requests stay pending for onServiceConnected.
    	if (playlist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
	    		boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
		    		playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;
	    	} else {
		    	if (!autoPlayOnStart) {
		    		return;
		    	}
		    	
	    		boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
	    			playTrack(0);
	    		}
	    	}

			autoPlayOnStart = false;
		}
	}
	
	/**
	 * Shared preferences that hold the saved shuffle and repeat mode names.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * A saved mode name wins; ShuffleMode.valueOf throws on a name that is not a constant. Without
	 * one, the mode comes from our list, then the service, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffle = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}

	/**
	 * Reads this activity's own preferences; index 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int indexToRestore = prefs.getInt("listIndex", 0);
			
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(indexToRestore);
	    	}
		}
	}
	
	private void saveListPosition() {
	    if (layoutManager != null) {
	    	// -1 means no row is fully visible, for example an empty list, and is stored as 0.
	    	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
	    	
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state name and current index are stored with the scroll
						// position; commit writes synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
	    }
	}
	
	/**
	 * Applies the mode to our list and to the service's list, which may be the same object,
	 * persists its name, and shows the message only when it is non-empty.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist audioPlaylist;
		
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Applies the mode to the service and to our list and persists its name; the load and expand
	 * handlers set repeatMode to OFF on each new list.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * 0xFFFFFFFF (also -1) asks for the toolbar theme's primary color; when that theme attribute
	 * is missing, the accent stays as it was. Play, pause and stop are tinted with SRC_IN, which
	 * keeps each icon's shape and replaces its color.
	 */
	private void applyToolbarColor(int accentColor) {
		int tintColor;
		
		if (accentColor == 0xFFFFFFFF) {
			tintColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tintColor != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tintColor));
				this.accentColor = tintColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		
		// The secondary color starts equal to the accent and is derived from the theme when the
		// attribute exists.
		this.secondaryColor = this.accentColor;
		
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.accentColor);
		}
		
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		
		TextView currentTimeTitle = (TextView)findViewById(R.id.time_current);
		if (currentTimeTitle != null) {
			currentTimeTitle.setTextColor(this.accentColor);
		}
		
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * True when the service holds the same list as ours, whether or not it is actually playing;
	 * most UI updates depend on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Empty or null messages are ignored.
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

	@Override
	public void onItemClick(final int index) {
		// Negative indices, such as a row with no adapter position, are ignored.
		if (index < 0) {
			return;
		}
		
		// play the selected item
		playTrack(index);
		
        getEventName();
        getActivityTitleForAnalytics();
 	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds a "listening to" text. Example: title "Song" with artist "B" and no album or year
	 * gives "Song (B)"; album, artist and year are joined with ", " inside the parentheses. A
	 * remote item adds a space and its URI, and an item with no title uses its URI alone.
	 */
	private String getListeningText(AudioItem audioItem) {
		String sharedText = "";
		
		if (audioItem != null) {
			String audioTitle = audioItem.title;
				
			if (audioTitle != null && audioTitle.length() > 0) {
				
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					sharedText = audioTitle + " (";

					if (hasAlbum) {
						sharedText += album;
						
						if (hasArtist) {
							sharedText += ", " + artist;
						}
						if (hasYear) {
							sharedText += ", " + year;
						}
					} else if (hasArtist) {
						sharedText += artist;
						
						if (hasYear) {
							sharedText += ", " + year;
						}
					} else if (hasYear) {
						sharedText += year;
					}
					
					sharedText += ")";
				} else {
					sharedText = audioTitle;
				}
					
				if (audioItem.isRemote()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += audioItem.uri;
				}
			} else {
				String audioUri = audioItem.uri;
				if (audioUri != null && audioUri.length() > 0) {
					sharedText = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, sharedText);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu; -1 goes to the base
		// class.
		final int index = item.getItemId();
		boolean handled = false;
		
		if (index != -1) {
			AudioItem audioItem;
			
			switch (item.getGroupId()) {
				// Stores the track and shows the progress dialog; preparing that dialog starts the
				// lookup.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null && (audioItem = playlist.getItem(index)) != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					
					handled = true;
					break;
	
				// Each sound setting first needs write-settings access; without it the settings
				// screen is offered and the request waits in the pending fields.
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setAudioWithPermission(REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
					if (canSetNotification) {
						if (canWriteSettings()) {
							setAudioWithPermission(REQUEST_SET_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SET_ALARM:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setAudioWithPermission(REQUEST_SET_ALARM, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
						}
					}
					break;
				// Shares the track's listening text, with the app name when that text is empty.
				case CONTEXT_MENU_GROUP_SHARE:
					if (canShare) {
						Intent sendIntent = null;
						
						if (playlist != null) {
							if ((audioItem = playlist.getItem(index)) != null) {
								String trackText = getListeningText(audioItem);
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
								}
								
								sendIntent = new Intent(Intent.ACTION_SEND);
							    sendIntent.setType("text/plain");
							    sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
					
				// Downloads are queued only for downloadable non-live tracks, directly through a
				// bound cache service or else by a DOWNLOAD intent with auto-play off.
				case CONTEXT_MENU_GROUP_CACHE:
					if (playlist != null && (audioItem = playlist.getItem(index)) != null) {
						if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							break;
						}
						
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent startCacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
							startCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(startCacheIntent);
						}
					}
					break;
				// Cancelling a download needs the bound cache service.
				case CONTEXT_MENU_GROUP_DELETE_CACHE:
					if (playlist != null && cacheService != null && (audioItem = playlist.getItem(index)) != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Deletes the cached file through the bound service or else by a DELETE intent.
				case CONTEXT_MENU_GROUP_DELETE_FILE:
					if (playlist != null && (audioItem = playlist.getItem(index)) != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							String audioUri = audioItem.uri;
							
							Intent startCacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioUri);
							startService(startCacheIntent);
						}
					}
					break;
	
				// Downloads the track, then plays it through a PendingIntent that carries the
				// index, player type, playlist id, manager prefix and title, plus a second
				// PendingIntent that reloads the saved list. Each comes from its own
				// RequestCodes.next() code, so the system keeps them apart rather than matching
				// them as one.
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null && (audioItem = playlist.getItem(index)) != null) {
						if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							break;
						}
						
						int intentId = RequestCodes.next();
						Playlist playlist = this.playlist;
						String trackName = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class)
							.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index)
							.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
						}
					
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192406_PlaylistManager.getActionPrefix());
						
						if (trackName != null && !trackName.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", trackName);
						}
						
						Intent loadIntent = Radio192406_PlaylistManager.buildLoadIntent(this, "Radio192406_playlist.json");
						
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent playIntentPI = PendingIntent.getService(this, intentId, playIntent, 0);
						if (playIntentPI != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playIntentPI);
							} else {
								Intent startCacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
								startCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								startCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playIntentPI);
								startService(startCacheIntent);
							}
							
							getEventName();
	        				getActivityTitleForAnalytics();
						} else {
							// No PendingIntent means the download and play cannot be set up, so
							// the user is told.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
	
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_FROM_TIME:
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					
					handled = true;
					break;
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing.
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// For the service's current track the playback position and cached progress are
				// reset; for any other track only the cached progress, and only with a bound cache
				// service.
				case CONTEXT_MENU_GROUP_RESET:
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						
						if (isCurrentList && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							audioService.resetPosition();
							
							if (cacheService != null) {
								String audioUri = playlist.getUri(index);
								cacheService.setItemProgress(audioUri, 0);
							}
							
							handled = true;
						} else if (cacheService != null) {
							String audioUri = playlist.getUri(index);

							cacheService.setItemProgress(audioUri, 0);
							
							handled = true;
						}
						
						if (handled) {
							// update currently playing track
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			
			// Every known group counts as handled once its case has run.
			handled = true;
		} else {
			return super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Request types for setAudioWithPermission, also used as runtime permission request codes;
	 * onRequestPermissionsResult maps each to a RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A granted first result turns the request code into a ringtone type; an empty result
		// array, as after a cancelled request, leaves it at -1.
		int requestType = -1;
		
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestType = RingtoneManager.TYPE_RINGTONE;
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestType = RingtoneManager.TYPE_NOTIFICATION;
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestType = RingtoneManager.TYPE_ALARM;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		if (requestType != -1) {
			// The track index comes from the pending field stored before the request.
			setAsSystemAudio(pendingTrackIndex, requestType);
		}
		
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts SetRingtoneService for the track after checking that external storage is mounted, the
	 * index is valid, the track is not a live stream and, for a ringtone, that the device has
	 * telephony; each failed check shows a toast.
	 */
	private void setAsSystemAudio(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem track = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}
				
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			    	setRingtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", track);
			    	setRingtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    	setRingtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    	startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneAvailable() {
		boolean phoneAvailable;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as available; PHONE_TYPE_NONE means no phone.
		phoneAvailable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return phoneAvailable;
	}
	
	private String getTypeLabel(int type) {
	    String label;
	    
		// Callers in this class pass only the three RingtoneManager types; any other value throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
		    	label = getString(R.string.ringtone);
		    	break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
		    	break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE. If a rationale is due a dialog asks
	 * first, and its OK requests the permission with the pending code; otherwise the request goes
	 * out directly with the type as code. When already granted the sound is set now, e.g. type 2
	 * becomes TYPE_NOTIFICATION.
	 */
	private void setAudioWithPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int result) {
							switch (result) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio192406.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		
		// permission already granted, set it now
		switch (type) {
			case REQUEST_SET_RINGTONE:
				setAsSystemAudio(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setAsSystemAudio(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setAsSystemAudio(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the button constant.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Stores the request, then offers the system write-settings screen for this package; the
	 * answer comes back through onActivityResult with code 50. Declining or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
			
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int result) {
					switch (result) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
							startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	// hands the loaded playlist to the audio service, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no list on the service the new list is installed directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null) {
				Playlist.prepare();
				
				// The field playlist already refers to the new list when the receivers call this.
				// If the service's list does not match it and is a different list altogether, the
				// service keeps its own list.
				if (!audioPlaylist.matches((Object)playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int currentIndex = audioPlaylist.getCurrentIndex();
					
					// The service list's index is kept when its item is the service's current
					// item; otherwise the current item is looked up in the new list, first as an
					// item and then by URI. Example: not matching at index 3 but found at 5 in the
					// new list gives index 5.
					if (currentIndex == -1
						|| !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					
					// An index the new list cannot hold leaves its own index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Mirrors service broadcasts into the controls, but only while the service is on our list;
	 * every other broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
			if (!isPlaylistPlaying()) {
				return;
			}
	        
			// Position updates move the seek bar when present and always the time text; a missing
			// extra counts as 0.
			if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
		    		int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		
		    		String text = TimeFormatter.format(position);
		    		setCurrentTime(text);
		    		
	    		} else {
		    		int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
		    		
	    			String text = TimeFormatter.format(position);
	    			setCurrentTime(text);
	    		}
	    		
			} else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the "no track" string; while the service is stopped, a title
				// other than "no track" is blanked.
				String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped && m_statusText != null) {
					if (!m_statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
	    		
			} else if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
	    		// The state extra must be a PlaybackState name, since valueOf throws on anything
	    		// else.
	    		String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
	    		intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
	    		
	    		switch (PlaybackState.valueOf(state)) {
		    		// Preparing shows the now-playing text, the pause button and a blinking time
		    		// reset to 0:00.
		    		case Preparing:
	    				if (audioService != null) {
	    					setTrackTitle(audioService.getNowPlayingText());
	    				}
	    				
						updatePlayButtons(true);
	    				
	    				if (blinkTimer != null && currentTimeView != null) {
	    					blinkTimer.start();
	    					
	    					currentTimeView.setVisibility(View.VISIBLE);
	    				}

		    			if (seekBar != null) {
		    				seekBar.setProgress(0);
		    			}
		    			
						setCurrentTime("0:00");
		    			
		    			break;
		    		// Playing refreshes title, time and buttons and keeps the time blinking.
		    		case Playing: {
		    			updateProgress();
		    			
		    			updatePlayButtons(true);
				    	
			    		if (blinkTimer != null && currentTimeView != null) {
			    			blinkTimer.start();
			    			
				    		currentTimeView.setVisibility(View.VISIBLE);
			    		}
			    		
		    			break;
		    		}
		    		// Paused shows the play button and stops the blinking.
		    		case Paused:
		    			updatePlayButtons(false);
						
		    			if (blinkTimer != null) {
		    				blinkTimer.stop();
		    			}
		    			
		    			break;
		    			
		    		// Stopped resets seek bar and time, shows the play button, blinks the time and
		    		// blanks a title other than "no track".
		    		case Stopped:
		    			if (seekBar == null) {
		    				seekBar = (SeekBar)findViewById(R.id.seekbar);
		    			}
		    			
		    			if (seekBar != null) {
		    				seekBar.setProgress(0);
		    			}

		    			setCurrentTime("0:00");
		    			updatePlayButtons(false);

		    			if (blinkTimer != null && currentTimeView != null) {
		    				blinkTimer.start();
		    				
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
	    					setTrackTitle("");
		    			}

		    			break;
		    		default:
		    			break;
	    		}
	    		
		    	// Every state change redraws the rows so each row's state indicator follows the
		    	// service.
		    	RecyclerView.Adapter items = recyclerView.getAdapter();
	    		if (items != null) {
	    			items.notifyDataSetChanged();
	    		}
		    	
			} else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title.
				String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
			
				if (text != null) {
					setTrackTitle(text);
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
	 * Handles the manager's broadcasts: loaded and expanded lists replace ours, a missing saved
	 * list starts an expansion, and an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
			if ("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and either has no list or holds the same list as
				// the current one; false when unbound or on a different list.
				boolean hasAudioUri = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				
				// The loaded list becomes ours with repeat OFF and the saved shuffle mode, is
				// synced to the service, shown, and saved again.
				Playlist loadedList = Radio192406_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					savePlaylist();
					
					if (hasAudioUri) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateProgress();
					
					// A service paused on this list should not blink its time display.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			} else if ("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for a loaded list, made before our list is replaced.
				boolean hasAudioUri = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedList = Radio192406_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (hasAudioUri) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Refresh progress stops whether or not a list arrived.
				stopRefreshing();
			} else if ("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING stops the progress; valueOf throws on a status name
					// that is not a constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
}
