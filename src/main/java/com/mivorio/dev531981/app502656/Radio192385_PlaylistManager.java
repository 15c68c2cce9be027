/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks the job by intent
 * action. Load reads a file and checks its age. Expand rebuilds the last playlist with extra
 * tracks taken from string-array resources. Save writes the last playlist to a file. Every status
 * change goes through setStatus, which keeps it both in a field and in shared preferences, so the
 * static query helpers can read it from other components. Cancel requests are handled on the main
 * thread in onStartCommand, which sets flags that the worker checks after each step.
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

public class Radio192385_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio192385.PlaylistManager.";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is computed in int and fits before
    * widening to long.
    */
   public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
   private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev531981.app502656.Radio192385.PlaylistManager";
   private static final String STATUS = "STATUS";
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * uses these fields on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   /**
    * Static, so it outlives individual service instances; it holds the last successfully loaded or
    * expanded playlist and is the input for both expand and save.
    */
   private static Playlist lastPlaylist;

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   //  Factory method to make the desired intent for clients.
   static Intent createLoadIntent(Context context, String filename) {
      // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
      // this intent is accepted however old it is.
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio192385_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public Radio192385_PlaylistManager() {
      super("Radio192385_PlaylistManager");
   }

   /**
    * Returns null when the read was cancelled or failed, or when the playlist is stale, missing or
    * unreadable, and sets a matching status, except that a cancelled or failed read leaves the
    * status as the caller set it.
    */
   private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before the read, so age is measured from when the load started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed())) {
               long ageMillisecs = now - loader.timestamp;
               // With max age 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and
               // exceeds the limit, giving STALE. A negative age, meaning a timestamp in the
               // future, is also treated as stale.
               if (maxPlaylistAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxPlaylistAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
                  playlist = null;
               } else {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
    * IllegalArgumentException if the stored name matches no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains(STATUS))) {
         String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(statusName);
      }
      return result;
   }

   private void putStatusPref(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a status read straight afterwards through readStatus
            // already sees the new value.
            editor.commit();
         }
      }
   }

   /**
    * Keeps the field, which is used in broadcast extras, and the stored preference, which the
    * static helpers read, in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatusPref(STATUS, status);
   }

   /**
    * Invalid input gives ERROR_SAVING and an error broadcast. A successful save returns early
    * after the saved broadcast, so the trailing broadcastError only runs on failure.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename))
         setStatus(PlaylistStatus.ERROR_SAVING);
      else {
         setStatus(PlaylistStatus.SAVING);
         // Replaces any earlier loader, so a cancel arriving during the save targets this save
         // loader.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
         }
      }
      broadcastError(filename, null);
   }

   /**
    * The current status name is always included, so receivers can tell which failure happened; the
    * filename and id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Lets other code supply the playlist that later expand and save requests work on.
    */
   static void setLastPlaylist(Playlist playlist) {
      lastPlaylist = playlist;
   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   /**
    * These helpers read the stored status, not the instance field, so they work without a
    * reference to the running service.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING, the loader is not marked cancelled when the service is
      // destroyed; an expander still pending or running is always cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filenameLoad = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, one day is used as the default.
            long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            if (filenameLoad == null || "".equals(filenameLoad)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filenameLoad, null);
            } else {
               Playlist newPlaylist = loadPlaylist(filenameLoad, maxPlaylistAgeMillisecs);
               //If the load was not cancelled, broadcast the result; otherwise
               //broadcast an error that it was cancelled.
               if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                  if (newPlaylist == null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                     // apart.
                     broadcast.putExtra(EXTRA_STATUS, this.status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filenameLoad);
                     broadcastManager.sendBroadcast(broadcast);
                  } else {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // lastPlaylist is set before the broadcast, so receivers calling
                     // getLastPlaylist already see the new playlist.
                     lastPlaylist = newPlaylist;
                     broadcast.putExtra(EXTRA_FILENAME, filenameLoad);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filenameLoad, null);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            Playlist oldPlaylist = lastPlaylist;
            if (oldPlaylist != null) {
               String oldPlaylistId = oldPlaylist.id;
               // Each resource id defaults to 0 when its extra is missing, so callers must supply
               // all four.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filenameExpand = intent.getStringExtra(EXTRA_FILENAME);
               // Saving is requested only when the flag is true and the filename is not empty. A
               // null filename passes this check, but savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filenameExpand) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
               } else {
                  Resources resources;
                  if (oldPlaylist != null && (resources = getResources()) != null) {
                     // The builder reuses the old playlist's id and folder, and the copied
                     // metadata keeps the expanded playlist's description, image, creator and info
                     // the same as the old one.
                     expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expander.image = oldPlaylist.image;
                        expander.creator = oldPlaylist.creator;
                        expander.info = oldPlaylist.info;
                        // The four arrays are passed together so that the builder can combine
                        // their entries into tracks.
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Checked after the build, because onStartCommand can cancel the expander from the
               // main thread while it runs.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylistId);
               } else if (newPlaylist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, oldPlaylistId);
               } else {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the old playlist, before lastPlaylist is replaced below.
                  AudioService.onPlaylistExpanded(oldPlaylist);
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  lastPlaylist = newPlaylist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                  broadcastManager.sendBroadcast(broadcast);
                  // The save runs on the same worker thread after the expanded broadcast, so
                  // receivers get a separate saved or error broadcast later.
                  if (saveAfterExpanding)
                     savePlaylist(newPlaylist, filenameExpand);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING for a null playlist or empty
            // filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
      }
   }
}
