/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader, EXPAND fills a PlaylistBuilder from four
 * string-array resources and may then save, and SAVE writes the current playlist. The static
 * currentPlaylist holds the last loaded or expanded playlist for other classes. Each status change
 * goes through setStatus, which also writes the status name to a private preferences file so the
 * static helpers can read it without a service instance. CANCEL is intercepted in onStartCommand
 * and flags the shared volatile loader and builder so a running job can see it.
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

public class Radio192404_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist; only a successful load or expand replaces it here.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by onStartCommand and read on the worker thread, hence volatile; nothing in this class
   * sets it back to false, so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelRequested;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager localBroadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio192404_PlaylistManager()
  {
    super("Radio192404_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.LOAD", null, context, Radio192404_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the parsed playlist only when the loader finished without cancel or failure and the
   * age test passes; every other path returns null, and the caller tells the cases apart through
   * the status left behind (STALE, NOT_FOUND, ERROR_LOADING) or the cancel flags.
   */
  private Playlist loadPlaylistFile(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    try
    {
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
        return null;
      }
      // A positive maxAge rejects playlists that are older than it or dated in the future
      long age = now - this.loader.timestamp;
      // Worked example: with maxAge 5000 and now 10000, a timestamp of 9000 gives age 1000 and is
      // accepted, while a timestamp of 11000 gives age -1000 and is stale; a maxAge of 0, as
      // createLoadIntent sends, skips the test entirely.
      if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
      {
        Playlist playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      setStatus(PlaylistStatus.STALE);
      return null;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    // UNKNOWN is returned when the preferences file has no STATUS key yet; a stored name that
    // matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null or empty file name or a null playlist skips the write and falls through to the
    // ERROR_SAVING report below.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        // Returning here keeps a successful save from reaching the error status and broadcast that
        // follow.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // Writing through to preferences lets the static status queries see the state from any
    // component, not just this instance.
    savePreference("STATUS", newStatus);
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Carries the current status, so callers must call setStatus before broadcastError for
    // receivers to see the right reason.
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  public static String getPreferencesName()
  {
    return "com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left alone so its file is not marked cancelled mid-write; only a
    // loader still pending or running is flagged.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
      // The one-day fallback (86400000 ms) applies only when the intent carries no max-age extra.
      long maxAge = intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylistFile(fileName, maxAge);
      // Cancellation wins over a result: a playlist that loaded just before a cancel is dropped
      // and currentPlaylist is not updated.
      if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Assigned before the broadcast is sent, so a receiver calling getCurrentPlaylist sees the
        // new playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // Status here is whatever loadPlaylistFile left, e.g. STALE or NOT_FOUND, which lets
      // receivers tell why nothing was loaded.
      notLoadedIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expanding works on the playlist kept from an earlier LOAD or setCurrentPlaylist; without
      // one there is nothing to expand.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // The four resource ids default to 0; getStringArray with an id that names no array throws
      // Resources.NotFoundException, so the intent must carry all four.
      int filesResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null file name passes this test because "".equals(null) is false; savePlaylist then
      // rejects it and reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (this.cancelRequested)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Stored in the volatile field before use so a CANCEL arriving during addTracks or build
          // can reach this builder.
          this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            // The expanded playlist keeps the original's artist, album, image and genre; only the
            // tracks come from the resources.
            builder.artist = playlist.artist;
            builder.album = playlist.album;
            builder.imageUrl = playlist.imageUrl;
            builder.genre = playlist.genre;
            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build, so a cancel that arrived mid-expansion discards the result even if
      // build returned a playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.localBroadcastManager.sendBroadcast(expandedIntent);
        }
        // Saving runs after the expanded broadcast, so receivers learn of the new playlist before
        // the save outcome arrives.
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again itself, then SAVED or ERROR_SAVING; a null currentPlaylist
      // ends as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME"));
      return;
    }
    // The CANCEL action is handled in onStartCommand.
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs as each intent arrives, outside the worker queue, so a cancel reaches a
    // job that is still running instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass; onHandleIntent matches no branch for it
    // and returns.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void savePreference(String key, PlaylistStatus value)
  {
    // This must be the same file name that readStatus reads.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is on disk before the broadcast that usually
        // follows.
        editor.commit();
      }
    }
  }
}
