/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: load a
 * stored playlist file, expand the current playlist with tracks from string-array resources, and
 * save it. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * so the static is* helpers can query progress from any context. Results go out as local
 * broadcasts, and successful loads and expands replace the static currentPlaylist that later
 * expand and save jobs work from. A cancel intent is acted on in onStartCommand on the main
 * thread, outside the queue, by flagging the instance and cancelling the active loader or
 * expander.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists. Operates asynchronously (via a
 * background thread) and reports the status of the operations through local broadcasts.
 */
public class Radio122540_PlaylistManager extends IntentService {

   // One day in milliseconds
   private static final long DEFAULT_MAX_AGE = 86400000L;

   /**
    * Preferences file that keeps the last status, so readStatus works even while no instance of
    * the service exists.
    */
   private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager";
   private static final String PREFS_KEY_PREFIX = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.";
   /**
    * Key under which setStatus stores the status as its enum name.
    */
   private static final String PREFS_KEY_STATUS = "STATUS";

   /**
    * Static, so it is shared by every instance and by the static accessors; loads, expands and
    * setCurrentPlaylist write it, while expand and save read it.
    */
   private static Playlist currentPlaylist;

   public Radio122540_PlaylistManager() {
      super("Radio122540_PlaylistManager");
   }

   /**
    * Creates an intent that makes this service load a playlist. If the service is already performing a task
    * this action will be queued.
    * 
    * @param context the context the intent is created for
    * @param filename the filename of the playlist file
    * @return the load intent
    */
   static Intent createLoadIntent(Context context, String filename) {
      // An explicit component target sends the intent to this service's queue and to no other
      // receiver.
      Intent intent = new Intent(Radio122540_PlaylistManager.ACTION_LOAD, null, context,
            Radio122540_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Maximum acceptable age of the stored playlist; 0 accepts a playlist of any age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Each action is paired with the broadcast sent when it succeeds; failures of any action use
    * BROADCAST_ERROR.
    */
   private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.action.LOAD";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.action.EXPAND";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.action.SAVE";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_SAVED";

   private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.ERROR";

   /**
    * Extras are read in onHandleIntent and also placed on the outgoing broadcasts so receivers can
    * tell which file or playlist a result concerns.
    */
   private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";

   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";

   private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";

   /**
    * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
    * always matches the last value passed to setStatus.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by onStartCommand and never reset, so once a cancel arrives every later intent
    * handled by the same instance sees it as true.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   /**
    * Kept in fields so onStartCommand and onDestroy, running on the main thread, can reach the job
    * in progress on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Returns the loaded playlist, or null when the file is missing, unreadable, too old, or the
    * loader was cancelled or failed; STALE, NOT_FOUND and ERROR_LOADING are recorded here, while a
    * cancelled or failed loader leaves the status as it was.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
               // The age is measured from when loading began, not from when it finished, so the
               // time spent reading does not count.
               long age = loadStartTime - loader.timestamp;
               // With maxAge 86400000, a file stamped 90000000 ms before the load began gives age
               // 90000000, which exceeds maxAge and yields STALE; a timestamp later than the start
               // gives a negative age, also STALE; maxAge 0 skips the check entirely.
               if (maxAge > 0 && (age < 0 || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // The audio service is told of the playlist before onHandleIntent sets
                  // currentPlaylist and broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }

         }
         catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this clause must stay ahead of the
            // general one to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status rather than the field, so callers see progress from whichever
    * service instance last wrote it; with no stored value it returns UNKNOWN.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
         // valueOf throws IllegalArgumentException if the stored string is not the name of a
         // PlaylistStatus constant.
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * The common prefix of the action and broadcast names used by this class.
    * 
    * @return the prefix
    */
   public static String getPrefsKeyPrefix() {
      return PREFS_KEY_PREFIX;
   }

   /**
    * Lets other code install a playlist that a later save or expand intent will use.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      Radio122540_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
    * broadcast before any file is touched.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // Reusing the loader field lets onStartCommand reach the save, while onDestroy leaves it
      // alone as long as the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
         return;
      }
      try {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      }
      catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The field is updated before the preferences, so a broadcast sent after this call always
    * carries the same status that readStatus returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(PREFS_KEY_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so the status is stored before the caller continues to
    * broadcast.
    */
   private void saveStatus(String Key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(Key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * The error broadcast always carries the current status name; the filename and playlist id are
    * added only when known, so receivers must handle them being absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns true only while an expand job is recorded as in progress.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here, since an expand builds a new playlist.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * EXPANDING also counts as saving, because an expand may end by saving its result.
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before any intent is handled, so every broadcast method can rely on this
      // being set.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Cancels whatever job is still pending or running when the service is torn down, except that a
    * loader is left to finish while the status is SAVING.
    */
   @Override
   public void onDestroy() {
      // The loader is not cancelled while a playlist is being saved.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoading reports true while the file is being read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Radio122540_PlaylistManager.EXTRA_FILENAME);
            // DEFAULT_MAX_AGE applies only when the extra is absent; intents from createLoadIntent
            // always carry 0.
            final long maxage = intent.getLongExtra(Radio122540_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                  DEFAULT_MAX_AGE);

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            Playlist playlist = loadPlaylist(filename, maxage);

            // Cancellation is checked after loading, so a playlist loaded just before a cancel
            // arrived is discarded instead of being broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null) {
               // The current playlist is set before any listeners are notified
               if (playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(loadedIntent);
               }
            }
            else {
               // The status sent here is the one left by loadPlaylist, such as STALE, NOT_FOUND or
               // ERROR_LOADING, which tells receivers why nothing loaded.
               Intent loadedIntent = new Intent();
               loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
               loadedIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(loadedIntent);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the base fixed even if setCurrentPlaylist replaces the static
            // field during the expand.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String basePlaylistId = basePlaylist.id;

            // An absent extra leaves the id at 0, so all four resource ids must be supplied as
            // valid string-array ids.
            final int filesResId = intent.getIntExtra(Radio122540_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Radio122540_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent
                  .getIntExtra(Radio122540_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Radio122540_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(Radio122540_PlaylistManager.EXTRA_FILENAME);
            // Saving needs both the flag and a filename other than the empty string; a null
            // filename passes this test, and savePlaylist then records ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(Radio122540_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist result = null;
            // A cancel that arrived before this point stops the expand before any resources are
            // read.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, basePlaylist.id);
               return;
            }
            else if (basePlaylist != null) {
               Resources res = getResources();
               if (res != null) {
                  // The new builder copies the base id and folder and then the descriptive fields,
                  // so the expanded playlist keeps the base playlist's identity.
                  expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
                  if (expander != null) {
                     final String[] files = res.getStringArray(filesResId);
                     final String[] titles = res.getStringArray(titlesResId);
                     final String[] descriptions = res.getStringArray(descriptionsResId);
                     final String[] trackTypes = res.getStringArray(trackTypesResId);
                     expander.description = basePlaylist.description;
                     expander.album = basePlaylist.album;
                     expander.artist = basePlaylist.artist;
                     expander.genre = basePlaylist.genre;

                     // The four arrays are handed over together; their entries are matched to one
                     // another inside addTracks.
                     result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // A cancel during building wins over a result that was still produced.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, basePlaylistId);
               return;
            }
            else if (result != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // The audio service receives the base playlist before currentPlaylist is replaced
               // by the result.
               AudioService.onPlaylistExpanded(basePlaylist);

               if (result != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = result;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                  broadcastManager.sendBroadcast(expandedIntent);
               }
               // Saving runs only after the expanded broadcast, so receivers learn of the new
               // playlist even if the save then fails.
               if (saveAfterExpanding) {
                  savePlaylist(result, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, basePlaylistId);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // The status is set before savePlaylist so isSaving reports true even if savePlaylist
            // rejects its input right away.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Radio122540_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // Asks the service to stop; onDestroy then cancels any loader or expander that is still
         // pending or running.
         stopSelf();
      }
      // The cancel intent is still passed on and queued, and when it is handled in onHandleIntent
      // nothing further happens.
      return super.onStartCommand(intent, flags, startId);
   }
}
