/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the currently loaded playlist with tracks taken from string-array resources, and
 * saving it back to a file. Each step records a status both in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress to other components through a
 * ContextWrapper. Results go out as local broadcasts that carry the filename, the playlist id or
 * the status name. The playlist itself lives in a static field: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it out. CANCEL is acted on in onStartCommand, so it can reach a
 * loader or builder that an earlier request is still running.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192412_PlaylistManager extends IntentService {
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   * Error and not-loaded broadcasts copy its name, so the status must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the in-flight loader or builder so that onStartCommand and onDestroy can cancel it from
   * the main thread while onHandleIntent is still busy.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Only set to true, by a CANCEL intent; after that, LOAD and EXPAND requests handled by this
   * instance end as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static, so the playlist outlives a single service instance; getLoadedPlaylist and
   * setLoadedPlaylist give other components access to it.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcaster;

  public Radio192412_PlaylistManager() {
    super("Radio192412_PlaylistManager");
  }
  final static String PLAYLIST_MANAGER_PACKAGE = "com.mivorio.dev531981.app502656.";
  final static String PLAYLIST_MANAGER_NAME = "Radio192412.PlaylistManager";
  final static String ACTION_PREFIX =
      PLAYLIST_MANAGER_PACKAGE + PLAYLIST_MANAGER_NAME + ".";
  final static String EXTRA_PREFIX =
      PLAYLIST_MANAGER_PACKAGE + "PlaylistManager.extra.";
  final static String BROADCAST_PREFIX =
      PLAYLIST_MANAGER_PACKAGE + PLAYLIST_MANAGER_NAME + ".broadcast.";
  final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  final static String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
  final static String EXTRA_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
  final static String EXTRA_DESCRIPTIONS_RESID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  final static String EXTRA_TRACK_TYPES_RESID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  final static String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  final static String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  final static String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  final static String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  final static String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  final static String BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * gets a 24-hour limit instead.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Radio192412_PlaylistManager.ACTION_LOAD, null,
        context, Radio192412_PlaylistManager.class);
    intent.putExtra(Radio192412_PlaylistManager.EXTRA_FILENAME,
        filename);
    intent.putExtra(Radio192412_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            (long)(0));
    return intent;
  }

  /**
   * Returns null on every path except a successful read. The loader is stored in the field before
   * loading so that a cancel can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (null == loader)
      return null;
    try {
      long now = System.currentTimeMillis();

      loader.load(this, filename);

      // On failure or cancel no status is set here, so the status stays LOADING from
      // onHandleIntent.
      if (loader.hasFailed() || loader.isCancelled())
        return playlist;

      // Verify that it isn't too old
      long savedAt = loader.timestamp;
      long age = now - savedAt;
      // Example: with a 24-hour limit of 86,400,000 ms, a file saved 90,000,000 ms before the
      // start time is STALE. A timestamp in the future (negative age) is also STALE. A limit of 0
      // or less skips the check.
      if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      playlist = loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told here, but the static playlist is set only later in
      // sendLoadedBroadcast, and only if the load was not cancelled.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Gives UNKNOWN when the key is absent. writeStatus stores enum names, so valueOf reads them
   * back; any other string would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences(
        Radio192412_PlaylistManager.PLAYLIST_MANAGER_PACKAGE +
        Radio192412_PlaylistManager.PLAYLIST_MANAGER_NAME,
        Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      if (sharedPrefs.contains("STATUS")) {
        String statusString = sharedPrefs.getString("STATUS",
            PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return Radio192412_PlaylistManager.ACTION_PREFIX;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null or empty name, or no playlist, ends as ERROR_SAVING with an error broadcast, and
   * nothing is written.
   */
  private void savePlaylist(Playlist playlist, String filenameWithoutExt) {
    if ((playlist == null) || (filenameWithoutExt == null) ||
        ("".equals(filenameWithoutExt))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filenameWithoutExt, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(playlist);
    if (null == loader)
      return;

    try {
      loader.save(this, filenameWithoutExt);
      setStatus(PlaylistStatus.SAVED);
      sendSavedBroadcast(filenameWithoutExt);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filenameWithoutExt, null);
    }
  }

  /**
   * Keeps the field and the stored value in step. Other components read only the stored value
   * through readStatus.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  private void sendSavedBroadcast(String filenameWithoutExt) {
    Intent intent = new Intent();
    intent.setAction(Radio192412_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filenameWithoutExt);
    broadcaster.sendBroadcast(intent);
  }

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPrefs = this.getSharedPreferences(
        Radio192412_PlaylistManager.PLAYLIST_MANAGER_PACKAGE +
        Radio192412_PlaylistManager.PLAYLIST_MANAGER_NAME,
        Context.MODE_PRIVATE);
    if (sharedPrefs == null)
      return;

    SharedPreferences.Editor editor = sharedPrefs.edit();
    if (editor == null)
      return;

    editor.putString(key, value.name());
    // commit writes synchronously on the worker thread, so a readStatus call sees the new status
    // once setStatus returns.
    editor.commit();
  }

  private void sendErrorBroadcast(String filenameWithoutExt, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Radio192412_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filenameWithoutExt != null)
      intent.putExtra(Radio192412_PlaylistManager.EXTRA_FILENAME,
          filenameWithoutExt);
    if (playlistId != null)
      intent.putExtra(Radio192412_PlaylistManager.EXTRA_PLAYLIST_ID,
          playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (PlaylistStatus.EXPANDING == readStatus(context));
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio192412_PlaylistManager.readStatus(context);
    return ((PlaylistStatus.LOADING == status)
        || (PlaylistStatus.EXPANDING == status));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio192412_PlaylistManager.readStatus(context);
    return ((PlaylistStatus.SAVING == status)
        || (PlaylistStatus.EXPANDING == status));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Get a handle to the broadcast manager
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save is left to run, while a pending or running load is marked cancelled. The builder is
    // cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread while onHandleIntent may still be busy on the worker thread,
    // which is why cancelling happens here. The CANCEL intent is still passed to super and queued,
    // but onHandleIntent has no branch for it.
    if ((intent != null) &&
        (Radio192412_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    final String action = intent.getAction();

    if (Radio192412_PlaylistManager.ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename =
          intent.getStringExtra(Radio192412_PlaylistManager.EXTRA_FILENAME);
      final long maxAgeMillisecs =
          intent.getLongExtra(Radio192412_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
          (long)(24 * 60 * 60 * 1000));
      // A null or empty filename gives ERROR_LOADING without touching the loader.
      if ((filename != null) && !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // A loader cancelled while loadPlaylist ran counts as cancelled. So does a cancelled
        // expander left over from an earlier EXPAND.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
            ((expander != null) && (expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        // A null result without cancel sends NOT_LOADED carrying the current status: STALE,
        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
        if (playlist != null) {
          sendLoadedBroadcast(filename, playlist);
        } else {
          sendNotLoadedBroadcast(filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
      }
    } else if (Radio192412_PlaylistManager.ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND depends on an earlier LOAD, or on setLoadedPlaylist; without that it ends as
      // ERROR_EXPANDING with no id.
      final Playlist basePlaylist = Radio192412_PlaylistManager.loadedPlaylist;
      if (basePlaylist != null) {
        String playlistId = basePlaylist.id;
        // All four resource ids must be supplied. A missing extra gives 0, and the getStringArray
        // lookup in buildPlaylist then throws.
        final int idFilesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
        final int idTitlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
        final int idDescriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
        final int idTrackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off saving. A null filename passes this test and is then
        // rejected by savePlaylist with ERROR_SAVING.
        final boolean saveAfterExpanding = (!"".equals(filename)) &&
            (intent.getBooleanExtra(Radio192412_PlaylistManager.
                EXTRA_SAVE_AFTER_EXPANDING, false));
        Playlist playlist;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, basePlaylist.id);
          playlist = null;
          return;
        } else {
          playlist = buildPlaylist(basePlaylist,
              idFilesResId, idTitlesResId, idDescriptionsResId,
              idTrackTypesResId);
        }
        // Catches a cancel that arrived while buildPlaylist was running.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the base playlist, while sendExpandedBroadcast stores the expanded
          // one in the static field.
          AudioService.onPlaylistExpanded(basePlaylist);
          sendExpandedBroadcast(playlist);
          // Saving comes after the expanded broadcast, so listeners see EXPANDED before SAVING and
          // SAVED.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
      }
    } else if (Radio192412_PlaylistManager.ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String filename =
          intent.getStringExtra(Radio192412_PlaylistManager.EXTRA_FILENAME);
      // Saves whatever the static field holds. If nothing has been loaded, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(Radio192412_PlaylistManager.loadedPlaylist, filename);
    }
  }

  private void sendLoadedBroadcast(String filenameWithoutExt,
      Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(Radio192412_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The broadcast carries only the filename and id, so receivers get the playlist itself
      // through getLoadedPlaylist.
      Radio192412_PlaylistManager.loadedPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filenameWithoutExt);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void sendNotLoadedBroadcast(String filenameWithoutExt) {
    Intent intent = new Intent();
    intent.setAction(Radio192412_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(Radio192412_PlaylistManager.EXTRA_FILENAME,
        filenameWithoutExt);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Builds a new playlist with the base playlist's id, folder, title, description, icon and
   * category, and tracks read from four string-array resources. The arrays are passed to addTracks
   * side by side. The builder is stored in the field first so that a cancel can reach it.
   */
  private Playlist buildPlaylist(Playlist basePlaylist, int idFilesResId,
      int idTitlesResId, int idDescriptionsResId, int idTrackTypesResId) {
    Playlist playlist = null;
    Resources res = this.getResources();

    if (basePlaylist == null)
      return playlist;
    if (res != null) {
      expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
      if (expander != null) {
        String[] files = res.getStringArray(idFilesResId);
        String[] titles = res.getStringArray(idTitlesResId);
        String[] descriptions = res.getStringArray(idDescriptionsResId);
        String[] trackTypes = res.getStringArray(idTrackTypesResId);
        expander.title = basePlaylist.title;
        expander.description = basePlaylist.description;
        expander.icon = basePlaylist.icon;
        expander.category = basePlaylist.category;

        playlist = expander.
            addTracks(files, titles, descriptions, trackTypes).build();
      }
    }
    return playlist;
  }

  private void sendExpandedBroadcast(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(Radio192412_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replacing the static playlist here means a later SAVE, or the save after expanding, writes
      // the expanded version.
      Radio192412_PlaylistManager.loadedPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }
}
