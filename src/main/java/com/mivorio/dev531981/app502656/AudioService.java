/*
 * Bound foreground service that plays one playlist's tracks with a single MediaPlayer at a time.
 * Playback starts with play or playIndex: playIndex releases the old player, picks a source
 * (cached file, then asset, then uri) and prepares the new player asynchronously. onPrepared
 * starts playback, onCompletion moves on and onError stops. Listener callbacks are ignored unless
 * they come from the current player. setState is the single point that stores the state, mirrors
 * it onto the playlist, broadcasts it and updates the notification. Static hooks let playlist
 * managers on worker threads reach the running instance through the main-thread handler.
 */
package com.mivorio.dev531981.app502656;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with the platform MediaPlayer: a cached copy when the audio
 * cache holds one, an asset inside the playlist's folder, or else the item's uri (a live stream or
 * a remote file). The screens bind it, hand it their playlist and send it the intents of its
 * action getters; it answers their queries and tells them of every change through local
 * broadcasts, while a notification shows what plays. Queries may come from background threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state. Its name goes out in every STATE_CHANGED broadcast, and the screens
     * read it back with valueOf.
     */
    public enum PlaybackState {
        /**
         * These names go out as strings and screens read them back with valueOf, so renaming a
         * constant breaks the screens.
         */
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev531981.app502656.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev531981.app502656.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev531981.app502656.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev531981.app502656.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev531981.app502656.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev531981.app502656.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev531981.app502656.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT";
    /** The cache file the screens make current in the cache service; its records say what is cached. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the playlist managers' static calls; null while there is none. */
    private static volatile AudioService instance;

    /** The screen's tag on the service. Screens set it to 3; it goes out as PLAYER_TYPE. */
    public int playerType;
    /**
     * These fields are volatile because the getters are called from background threads.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile MediaPlayer player;
    private boolean autoPlay;
    /** Set while a PLAY waits for its playlist to be loaded; null otherwise. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    /**
     * Bound to the main looper, so the work posted by the static hooks runs on the same thread as
     * onStartCommand.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Told by a playlist manager that it loaded a fresh playlist, on its worker thread. When a
     * PLAY is waiting for that playlist (same id), it is taken over and the waiting track plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, so the service cannot turn null between the check
        // and the post.
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the pending id is accepted. If "A" is pending and "B" is loaded, nothing
                // happens and "A" stays pending.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    // Cleared before playing, so a second load of the same id does not restart the
                    // track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Told by a playlist manager, on its worker thread, that it expanded a playlist, before the
     * expanded one is broadcast. The service drops the old playlist if it holds that very
     * instance; the current track plays on until a screen hands over the expanded list.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The check is identity, not id, so a different instance with the same id is kept.
                // Without a playlist, play reports an error and next stops.
                if (service.playlist == old) service.playlist = null;
            }
        });
    }

    /** The playlist the service holds, null when there is none. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over a playlist (null drops it) without touching the track that plays. With auto-play
     * on, a stopped service then plays the list's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Example: with auto-play on, a stopped service handed a three-track list whose current
        // index is 1 starts track 1. A paused or playing service keeps its track.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from a file or an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True while the service has a current track, whatever its playlist. */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its uri when it has none; "" without a track. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) return "";
        // A title that is present but empty also falls back to the uri.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** The position in the current track in milliseconds, -1 when none is playing or paused. */
    public synchronized int getPosition() {
        // Both this method and releasePlayer lock the service, so the player cannot be released
        // between the null check and getCurrentPosition.
        MediaPlayer mediaPlayer = player;
        // Returns -1 while Preparing too, because playback has not started yet.
        if (mediaPlayer == null || (state != PlaybackState.Playing && state != PlaybackState.Paused)) return -1;
        return mediaPlayer.getCurrentPosition();
    }

    /** Moves the current track back to its start. */
    public void resetPosition() {
        // Seeks only when the player is prepared. The POSITION_CHANGED broadcast is sent in every
        // state, even when stopped.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
        }
        Intent intent = broadcast("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
        broadcastManager.sendBroadcast(intent);
    }

    /** Sets the repeat mode of the playlist the service holds. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        // The mode lives on the playlist, so a newly handed-over playlist brings its own mode.
        if (list != null) list.repeatMode = repeatMode;
    }

    /** Sets the shuffle mode of the playlist the service holds: SHUFFLE when enabled, else SEQUENTIAL. */
    public void setShuffleEnabled(boolean enabled) {
        Playlist list = playlist;
        if (list != null) list.shuffleMode = enabled ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The shuffle mode of the playlist the service holds, SEQUENTIAL without one. */
    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the TRACK_INDEX extra's track; the same track resumes when paused. */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Set last, so the static hooks never reach an instance whose handler is still null.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hooks called after this point do nothing.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles the action getters' intents. START (the screens' bind intent) only keeps the
     * service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an intent with no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Only PLAY updates playerType; when the extra is missing, the previous value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            advance();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // START_NOT_STICKY: a killed service is not recreated until it is started or bound again.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a playlist the service does not hold (as the cache service's PendingIntent
     * does after a download) first has the playlist loaded through the manager intent it carries;
     * onPlaylistLoaded then plays the track.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist list = playlist;
        // Example: the intent names "X" while the service holds "Y", so the list is loaded first.
        // If the service already holds "X", or no load intent was sent, the track plays on the
        // current list.
        if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id))) {
            // Stored before send, so the onPlaylistLoaded runnable, which runs on this thread
            // later, finds the waiting track.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Cleared so a later load of this id does not start playback by surprise.
                pendingPlaylistId = null;
                sendError(getString(R.string.error_no_playlist));
            }
            // In this case playback starts only from onPlaylistLoaded.
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index, the first one for an index outside the list. The current track
     * resumes when paused and goes on when it is already preparing or playing.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: an index of -1, or an index equal to size(), plays track 0.
        if (!list.isValidIndex(index)) index = 0;
        // areSame compares every field, so the same uri with a changed title restarts playback
        // instead of resuming.
        if (currentItem != null && AudioItem.areSame(list.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                // While Preparing or Playing, the call leaves the track as it is.
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playIndex(list, index);
    }

    private void playIndex(Playlist list, int index) {
        // The playlist's current index moves before the old player is released.
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        // Released before the new player is built, so at most one player exists at a time.
        releasePlayer();
        currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Assigned before prepareAsync, so onPrepared and the other callbacks recognise this
        // player. Callbacks from released players fail the identity check and are ignored.
        player = mediaPlayer;
        try {
            String cachedPath = getCachedPath(item);
            // Reset here and set true only for a source given by uri.
            streaming = false;
            if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // openFd throws for an asset stored compressed, which leads to fail. The
                // descriptor can be closed as soon as setDataSource returns, as MediaPlayer
                // allows.
                try (AssetFileDescriptor fd = getAssets().openFd(getAssetPath(list.folder, item.uri))) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
            // TRACK_CHANGED and the new text go out before the Preparing state, so the screens
            // show the track first.
            broadcastManager.sendBroadcast(broadcast("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED"));
            Intent textIntent = broadcast("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(textIntent);
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared starts playback later, or onError reports a failure.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The path of an asset track: inside the playlist's folder, or the uri alone when the folder
     * is null or empty.
     */
    static String getAssetPath(String folder, String uri) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a folder of "" gives
        // "a.mp3".
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    /** The cached copy of item in the screens' cache file, null when there is none on disk. */
    private String getCachedPath(AudioItem item) {
        AudioCacheMap map = AudioCacheService.findCacheMap(CACHE_FILENAME);
        // Records are keyed by the track's uri.
        if (map == null || !map.isCached(item.uri)) return null;
        String path = map.getFilePath(item.uri);
        // A record marked cached whose file is gone falls back to the asset or the uri.
        return new File(path).exists() ? path : null;
    }

    private void pause() {
        // Does nothing unless Playing; a pause sent while Preparing is dropped and playback still
        // starts.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Skips the broadcast when already stopped, so the screens do not get repeated Stopped
        // events.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
    }

    /**
     * Moves on to the next track in the playlist's play order, which its shuffle and repeat modes
     * decide (Playlist.next), or stops when the list stays at its end. A track finished or skipped
     * under ONE_TRACK plays again. The reason is MANUAL either way, the only one there is.
     */
    private void advance() {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            stop();
            return;
        }
        int current = list.getCurrentIndex();
        // next moves the playlist's current index; the old index is kept to detect that the list
        // stayed put.
        list.next(Playlist.AdvanceReason.MANUAL);
        int next = list.getCurrentIndex();
        // Example: on the last track, with index 4 and repeat OFF, next leaves the index at 4, so
        // the service stops. With ONE_TRACK the index also stays at 4, but the track plays again.
        if (!list.isValidIndex(next) || (next == current && list.repeatMode == Playlist.RepeatMode.OFF)) {
            stop();
        } else {
            playIndex(list, next);
        }
    }

    /** Plays the track before the current one, by the same rules (Playlist.previous). */
    private void previous() {
        Playlist list = playlist;
        // An empty or missing list is ignored, with no error broadcast.
        if (list == null || list.size() == 0) return;
        list.previous();
        if (list.isValidIndex(list.getCurrentIndex())) playIndex(list, list.getCurrentIndex());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a prepare that finishes after another track has already replaced this player.
        if (mediaPlayer != player) return;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) advance();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Reports that the current track cannot be played, and stops. */
    private void fail() {
        // Read before stop, because stop clears currentItem.
        String text = getNowPlayingText();
        stop();
        sendError(getString(R.string.unable_to_play_track, text));
    }

    private synchronized void releasePlayer() {
        MediaPlayer mediaPlayer = player;
        // Cleared before release, so readers never get a player that is being released.
        player = null;
        streaming = false;
        if (mediaPlayer != null) mediaPlayer.release();
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendError(String message) {
        Intent intent = broadcast("com.mivorio.dev531981.app502656.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the new state, also on the playlist it holds, broadcasts it and updates the
     * notification: in the foreground while preparing or playing, kept while paused, removed
     * when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        // AudioListAdapter reads this mirror to show the current row's state.
        if (list != null) list.playerState = newState;
        Intent intent = broadcast("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev531981.app502656.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Stopped) {
            // stopForeground(true) also removes the notification.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            // Leaves the foreground but keeps the notification, which notify then refreshes under
            // the same id.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        } else {
            // Used for both Preparing and Playing, and it refreshes the notification's text each
            // time.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /**
     * Shows the now-playing text. A tap opens the screen whose class name is the playlist's id,
     * marked as coming from the notification so that it does not start playing by itself.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        Playlist list = playlist;
        if (list != null && list.id != null) {
            // The playlist id is used as an activity class name inside this app.
            Intent intent = new Intent().setClassName(this, list.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // intent every time the notification is built.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
