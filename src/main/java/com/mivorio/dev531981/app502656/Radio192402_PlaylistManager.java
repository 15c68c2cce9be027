/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, keeping the
 * current result in a static shared playlist and reporting each outcome as a local broadcast. The
 * intent's action picks a branch in onHandleIntent. Load reads a file through PlaylistLoader and
 * stores the result as the shared playlist. Expand needs that shared playlist to exist already and
 * rebuilds it with tracks from string-array resources. Save writes the shared playlist to a file.
 * Status changes go through setStatus, which records them in a volatile field and in private
 * SharedPreferences so the static helpers can query progress, while cancel intents are intercepted
 * in onStartCommand on the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192402_PlaylistManager extends IntentService {

	private static final String LOAD_ACTION 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.action.LOAD";
	
	/**
	 * Builds a load request carrying the file name and a max age of zero. Because loadPlaylist
	 * only checks staleness when the max age is above zero, a playlist loaded through this intent
	 * is returned however old its timestamp is.
	 */
	static Intent createLoadIntent( Context ctxt, String fileName )
	{
		Intent intent = new Intent(LOAD_ACTION, null, ctxt, Radio192402_PlaylistManager.class);
		
		// A max age of zero causes the loaded playlist to never be treated as stale, 
		// regardless of age...
		long maxAge = 0L;
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Putting the zero explicitly matters, since onHandleIntent falls back to a one-day max
		// age when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	private static final String EXPAND_ACTION 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.action.EXPAND";
	
	private static final String SAVE_ACTION 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.action.SAVE";
	
	private static final String CANCEL_ACTION 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED 	= 
			"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ACTION_ERROR 	= 
		"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID 	= 
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Created in onCreate and used by every broadcast, so broadcasts rely on onCreate having run
     * first.
     */
    private LocalBroadcastManager mBroadcaster;
    
    /**
     * Static so that it outlives a single service instance; this is how a load hands its playlist
     * to later expand and save requests and to other components through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    public Radio192402_PlaylistManager() {
        super("Radio192402_PlaylistManager");
    }
    
    /**
     * Returns the last persisted status, or UNKNOWN when nothing has been stored yet; a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( ContextWrapper ctxt )
    {
    	PlaylistStatus st = PlaylistStatus.UNKNOWN;
    	
    	// The preferences file name must match the one in saveStatus, or readers would never see
    	// the written status.
    	SharedPreferences prefs = ctxt.getSharedPreferences("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager", MODE_PRIVATE);
    	
    	if(prefs!=null && prefs.contains("STATUS"))
    	{
	        String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        st = PlaylistStatus.valueOf(name);
    	}
    	
    	return st;
    }
    
	public static String getPackagePrefix() {
		return "com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.";
	}
    
    static void setSharedPlaylist( Playlist playlist )
    {
    	sharedPlaylist = playlist;
    }
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
    /**
     * Like the two helpers below, this reads the persisted status rather than the instance field,
     * so it can be called without a reference to the running service.
     */
    static boolean isLoadingOrExpanding( ContextWrapper ctxt )
    {
    	PlaylistStatus st = readStatus(ctxt);
    	return st==PlaylistStatus.LOADING || st==PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding( ContextWrapper ctxt )
    {
    	PlaylistStatus st = readStatus(ctxt);
    	return st==PlaylistStatus.SAVING || st==PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding( ContextWrapper ctxt )
    {
    	PlaylistStatus st = readStatus(ctxt);
    	return st==PlaylistStatus.EXPANDING;
    }
    
    /**
     * Uses commit(), which writes synchronously, so the new status is on disk before any broadcast
     * that follows the setStatus call.
     */
    private void saveStatus( String key, PlaylistStatus val )
    {
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager", MODE_PRIVATE);
    	
    	if(prefs!=null)
    	{
	    	SharedPreferences.Editor pedit = prefs.edit();
	        
	    	if(pedit!=null)
	    	{
		        pedit.putString(key, val.name());
		        pedit.commit();
	    	}
    	}
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * reaches the running loader or builder right away instead of waiting behind the current job.
     * The intent is still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// If a cancel intent was received, cancel the work underway and stop the service...
    	if(intent!=null)
    	{
	    	final String action = intent.getAction();
	    	if(Radio192402_PlaylistManager.CANCEL_ACTION.equals(action))
	    	{
	    		cancelled = true;
	    		if(loader!=null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if(expander!=null)
	    			expander.cancel();
	    		stopSelf();
    	}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// The SAVING check keeps an in-progress save alive, because savePlaylist also stores its
    	// writer in the loader field.
    	if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if(expander!=null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio192402_PlaylistManager.LOAD_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Radio192402_PlaylistManager.EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(Radio192402_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if(fileName!=null && !"".equals(fileName))
				{
					Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// Cancellation is checked before the result, so a playlist that did load is
					// still discarded and reported as an error when a cancel arrived meanwhile.
					if(cancelled 
						|| (loader!=null && loader.isCancelled()) 
						|| (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(pl!=null)
					{
						if(pl!=null)
						{
				        	// Broadcast that playlist was loaded..
				            Intent result = new Intent();
				            result.setAction(Radio192402_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
				            result.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            // Stored before the broadcast is sent so receivers can fetch it with
				            // getSharedPlaylist.
				            setSharedPlaylist(pl);
				            
				            result.putExtra(EXTRA_FILENAME, fileName);
				            result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				            
				            mBroadcaster.sendBroadcast(result);
						}
					}
					else
					{
			            Intent result = new Intent();
			            result.setAction(Radio192402_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			            result.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
			            // ERROR_LOADING, or still LOADING when the loader reported failure without
			            // throwing.
			            result.putExtra(EXTRA_STATUS, status.name());
			            result.putExtra(EXTRA_FILENAME, fileName);
			            mBroadcaster.sendBroadcast(result);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} 
			else if (Radio192402_PlaylistManager.EXPAND_ACTION.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Playlist shared = getSharedPlaylist();
				String id = null;
				if(shared!=null)
				{
					id = shared.id;
					
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException for it.
					int fileResId = intent.getIntExtra(Radio192402_PlaylistManager.EXTRA_FILES_RES_ID, 0x0);
					int titleResId = intent.getIntExtra(Radio192402_PlaylistManager.EXTRA_TITLES_RES_ID, 0x0);
					int descResId = intent.getIntExtra(Radio192402_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0x0);
					int typeResId = intent.getIntExtra(Radio192402_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0x0);
					final String fileName = intent.getStringExtra(Radio192402_PlaylistManager.EXTRA_FILENAME);
					// Saving is only requested when the file name is not empty; a null name still
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveResult = !"".equals(fileName) ? intent.getBooleanExtra(Radio192402_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if(cancelled)
					{
						playlist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shared.id);
						// Returns without building anything, so the only broadcast for this
						// request is the error.
						return;
					}
					else if(shared!=null)
					{
						Resources res = getResources();
						if(res!=null)
						{
							// The builder reuses the shared playlist's id and folder, and the
							// metadata is copied across, so the expanded playlist keeps the same
							// identity with more tracks.
							expander = new Playlist.PlaylistBuilder(shared.id, shared.folder);
							if(expander!=null)
							{
					    		String[] files = res.getStringArray(fileResId);
					    		String[] titles = res.getStringArray(titleResId);
					    		String[] descs = res.getStringArray(descResId);
					    		String[] types= res.getStringArray(typeResId);
					    		expander.description = shared.description;
					    		expander.artworkUrl = shared.artworkUrl;
					    		expander.artist = shared.artist;
					    		expander.genre = shared.genre;
								playlist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}

					if((expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(playlist!=null)
					{
						// The audio service receives the playlist as it was before expansion; the
						// shared slot is replaced with the expanded playlist just below.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the shared playlist over to the audio service...
						AudioService.onPlaylistExpanded(shared);
						
			        	// Broadcast that playlist was expanded..
						if(playlist!=null)
				        {
				            Intent result = new Intent();
				            result.setAction(Radio192402_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
				            result.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            setSharedPlaylist(playlist);
				            
				            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            
				            mBroadcaster.sendBroadcast(result);
				        }
						
				        if(saveResult)
				        {
				        	// Runs on the same worker thread after the expanded broadcast, so
				        	// status moves on to SAVING and then SAVED or ERROR_SAVING.
				        	savePlaylist(playlist, fileName);
				        }
					}
					else
					{

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (Radio192402_PlaylistManager.SAVE_ACTION.equals(action)) 
			{
				// A null shared playlist or a missing file name ends in ERROR_SAVING and an error
				// broadcast inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the shared playlist to the specified file.
	        	savePlaylist(getSharedPlaylist(), intent.getStringExtra(Radio192402_PlaylistManager.EXTRA_FILENAME));
			} 
			else if (Radio192402_PlaylistManager.CANCEL_ACTION.equals(action)) 
			{
				// Cancellation is handled in onStartCommand().
			}
		}
    }
    
	/**
	 * Returns the loaded playlist only when loading succeeded and was neither cancelled nor stale;
	 * every other path returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader!=null)
		{
			try 
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long nowMilliSecs = System.currentTimeMillis();
				
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = nowMilliSecs - loader.timestamp;
					// With a max age of 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
					// the limit and the playlist is STALE. A negative age, meaning a timestamp in
					// the future, is stale as well, while a max age of zero skips the test
					// entirely.
					if(maxAgeMilliSecs>0 && (age<0 || age>maxAgeMilliSecs) )
					{
						pl = null;
						
						// If a max age is specified and the saved playlist's age is outside of it, 
						// treat the playlist as stale and return null...
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist over to the audio service...
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Must come before the IOException clause because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void savePlaylist( Playlist pl, String fileName )
	{
		if(pl==null || fileName==null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with a writer for this playlist, which onDestroy leaves
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if(loader!=null)
			{
				try 
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
    
	/**
	 * Keeps the in-memory field and the persisted copy in step; broadcastError reads the field, so
	 * setStatus must be called before it.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
        saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved( String fileName )
	{
    	// Broadcast status..
        Intent result = new Intent();
        result.setAction(Radio192402_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        
        result.putExtra(EXTRA_FILENAME, fileName);
        
        mBroadcaster.sendBroadcast(result);
	}
	
	/**
	 * Includes the current status name so receivers can tell which phase failed. The file name and
	 * playlist id are added only when non-null, because expand errors have no file and load errors
	 * have no id.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
    	// Broadcast status..
        Intent result = new Intent();
        result.setAction(Radio192402_PlaylistManager.BROADCAST_ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
    	
        result.putExtra(EXTRA_STATUS, status.name());
        
        if(fileName!=null)
        	result.putExtra(EXTRA_FILENAME, fileName);
        
        if(playlistId!=null)
        	result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        mBroadcaster.sendBroadcast(result);
	}
}
