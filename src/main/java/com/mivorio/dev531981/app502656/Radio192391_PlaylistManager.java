/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can call isLoading, isSaving or isExpanding
 * without binding to the service. A loaded or expanded playlist is kept in a static field that the
 * load and expand paths write and that the expand and save paths read. Cancel intents are caught
 * in onStartCommand on the main thread, which flags the running loader or builder and stops the
 * service.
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

public class Radio192391_PlaylistManager extends IntentService 
{
	// IntentService can perform, e.g. ACTION_LOAD with the constant provided here
    public static final String
    	ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.action.LOAD",		
    	ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.action.EXPAND",
    	ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.action.CANCEL",
    	ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.action.SAVE",
		BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = 
			"com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.ERROR",			
		BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",				
		EXTRA_FILENAME = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",	
		EXTRA_FILES_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	
		EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",	
		EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
    
    /**
     * Held in fields, not locals, so onStartCommand and onDestroy on the main thread can flag the
     * job running on the worker thread; volatile makes a new reference visible across those
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by a cancel intent; it then stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; null until a load succeeds or a caller sets it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last written to preferences; broadcastError reads it, so callers set the
     * status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Radio192391_PlaylistManager() 
    {
        super("Radio192391_PlaylistManager");
    }

	/**
	 * With the trailing dot removed this is also the preferences file name,
	 * "com.mivorio.dev531981.app502656.Radio192391.PlaylistManager"; writeStatusPref and
	 * readStatus must derive it the same way.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.";		
	}
	
	
	/**
	 * Creates an intent that requests playlist loading for a specific filename
	 */
	static Intent createLoadIntent(Context context,		                                
		                                String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, 
		                               context, Radio192391_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so any stored copy is
		// accepted; an intent without this extra falls back to the limit read in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			
					
		return(loadIntent);
	}

	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		// Every status change also goes to preferences, so readStatus in another component sees
		// it.
		writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(String key, PlaylistStatus status) 
	{ 
		SharedPreferences prefs = 
			getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length() - 1),
	                             MODE_PRIVATE);
       
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{				
				editor.putString(key,status.name());
				// commit blocks until the write finishes, which keeps the stored status in step
				// with the field even when a reader checks right after.
				editor.commit();
			}
		}
    }
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length() - 1),
       		                             MODE_PRIVATE);             
       
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",status.name()));
		}
				
		return(status);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts both here and in isSaving, since an expand request can end in a save.
		boolean isLoading = (status == PlaylistStatus.LOADING) || 
							(status == PlaylistStatus.EXPANDING);
		
		return(isLoading);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		boolean isSaving = (status == PlaylistStatus.SAVING) || 
						   (status == PlaylistStatus.EXPANDING);
		
		return(isSaving);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static Playlist getCurrentPlaylist() 
	{
		return(currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Radio192391_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
    /**
     * Returns the playlist only when the stored copy loads and is fresh enough; otherwise returns
     * null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
     * when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
		Playlist playlist = null;
		

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
	        {
	        	long startTime = System.currentTimeMillis();    
	        	loader.load(this, filename);	
	        	if (!loader.isCancelled() && !loader.hasFailed())  // if playlist loaded
	        	{
	        		// Age is measured from when the load started: a copy stamped 90,000,000 ms
	        		// before start with a limit of 86,400,000 is 3,600,000 over and becomes STALE,
	        		// and a timestamp later than start gives a negative age, also STALE.
	        		long playlistAge = startTime - loader.timestamp;
	        		if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
	        		{
	        			// the playlist we found was older than required
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else
	        		{
	        			// we have a valid and fresh playlist	        		
		    			// read the playlist object after it loads
			    		playlist = loader.readPlaylist(this);
			    		
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService hears about the playlist before the LOADED broadcast goes
			    		// out, since onHandleIntent sends that only after this returns.
			    		AudioService.onPlaylistLoaded(playlist);
	        		}
	        	}
	        }
	        catch (FileNotFoundException e)
	        {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) 
	        {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}		    
		}
		
		return(playlist);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise moves through SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
    	if ((playlist == null) || 
    		(filename == null || "".equals(filename)))
    	{
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename,null);
    	}
    	else
    	{
	    	setStatus(PlaylistStatus.SAVING);
	    	
			// The save job reuses the loader field, and onDestroy skips cancelling it while status
			// is SAVING, so a save started here is left to finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
		        {		        		        				        	
		        	loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	broadcastPlaylistSaved(filename);
		        }
		        catch (IOException e) 
		        {
		        	e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(filename,null);
				}		    
			}
    	}

    }
	
	private void broadcastPlaylistSaved(String filename) 
	{		
		Intent intent = new Intent();
		// Can take any action string, so specify our own here
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);	
	}

	/**
	 * Null arguments are left out of the intent, so receivers must allow for the filename and
	 * playlist id being absent.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		// Can take any action string, so specify our own here
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status extra is whatever status holds now, so every caller sets the failure status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);							
	}
	
	@Override
    public void onCreate() 
	{
        super.onCreate();
        
        // Create an instance of the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A running save is not cancelled on destroy; a load still running or pending is flagged
		// as cancelled so the worker can stop.
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isRunning() || loader.isPending())) 
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();		
	}
	
	@Override
    protected void onHandleIntent(Intent intent) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            				
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                	                                       86400000L);
                	
                if (filename == null || "".equals(filename))
                {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename,null);
                	return;
                }
                else
                {
	                // load playlist
	            	Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);
                   
	            	// The job counts as cancelled if a cancel intent arrived at any point in this
	            	// instance or either worker object was flagged, even when the load itself
	            	// finished; the reply is an error broadcast with CANCELLED_LOADING.
	            	if (cancelled || 
		                (loader != null && loader.isCancelled()) ||
		                (expander != null && expander.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename,null);
	            		return;
	            	}
	            	
	            	// NOT_LOADED carries the status loadPlaylist left behind, so receivers can
	            	// tell a stale copy from a missing or unreadable one.
	            	if (playlist == null)
	            	{
	                	// tell listeners that loading is done
	                	Intent broadcastIntent = new Intent();
	                	// Can take any action string, so specify our own here
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	
	                	// broadcast the status of the load request
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	
	                	broadcastManager.sendBroadcast(broadcastIntent);	
	                	
	                	return;	            		
	                }
	                
	                if (playlist != null) 
	                {
	                	// tell listeners that loading is done
	                	Intent broadcastIntent = new Intent();
	                	// Can take any action string, so specify our own here
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	
			            // The playlist is stored before the broadcast so a receiver that calls
			            // getCurrentPlaylist gets the new one.
			            Radio192391_PlaylistManager.setCurrentPlaylist(playlist);
		                
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	
	                	broadcastManager.sendBroadcast(broadcastIntent);	
	                }
                }
	        }	        	
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
                Playlist playlist = Radio192391_PlaylistManager.getCurrentPlaylist();
                // Id of the playlist before expanding, used to tag the error broadcasts from this
                // request.
                String LASTSAVE = (playlist != null)?playlist.id:null;
                                
            	if (playlist != null)
            	{	            		            	
		            // Get the following from the intent
	                int filesResId = 
	                	intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	                int titlesResId = 
	                	intent.getIntExtra(EXTRA_TITLES_RES_ID,0);		                
	                int descriptionsResId = 
	                	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	                int trackTypesResId = 
	                	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	                String filename = 
	                	intent.getStringExtra(EXTRA_FILENAME);
	                // Only an empty filename blocks saving here; a null filename with the save
	                // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
	                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
	                		                                       false);
	            	
	            	Playlist expandedPlaylist = null;
    				// A cancel that arrived before expansion starts skips the work entirely.
    				if (cancelled)
                	{             
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null,playlist.id);
                		return;
                	}
	            	else if (playlist != null)
	            	{
	            		expandedPlaylist = expandPlaylist(filesResId,
	            			                              titlesResId,
	            			                              descriptionsResId,
	            			                              trackTypesResId,
						                                  playlist);
	            	}
	            	            
	            	// A cancel that reached the builder during the build wins over its result,
	            	// even a non-null one.
	            	if (expander != null && (expander.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,LASTSAVE);
	            		return;
	            	}

	            	if (expandedPlaylist == null)
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,LASTSAVE);
        			}
    				else
                	{
    					// EXPANDED is only a passing status when save is true, since savePlaylist
    					// then overwrites it with SAVING and then SAVED or ERROR_SAVING.
    					setStatus(PlaylistStatus.EXPANDED);

		            	AudioService.onPlaylistExpanded(playlist);
		            	
	            		if (expandedPlaylist != null) 
		                {
		                	// tell listeners that expanding is done
		                	Intent broadcastIntent = new Intent();
		                	// Can take any action string, so specify our own here
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	
				            // Replaces the shared playlist before broadcasting, so receivers and
				            // the save below see the expanded one.
				            Radio192391_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			                
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                	
		                	broadcastManager.sendBroadcast(broadcastIntent);	
		                }
	            		              	    					
    					if (save)
            			{
                			savePlaylist(expandedPlaylist,filename);
            			}            			            		
                	}
            	}
            	else
            	{
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
            	
                // Saves whatever the shared playlist holds; if nothing has been loaded or set,
                // savePlaylist gets null and reports ERROR_SAVING.
                Playlist playlist = Radio192391_PlaylistManager.getCurrentPlaylist();
                
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);          
            	            	
            	savePlaylist(playlist,filename);

            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// nothing to do here, cancelling is handled in onStartCommand()
            }
        }
    }
	
    
    /**
     * Builds a new playlist under the current one's id and folder, copying its author, image URL,
     * description and link, with tracks from four string-array resources passed as files, titles,
     * descriptions and track types. Returns null when getResources gives null, otherwise whatever
     * build returns; the builder is kept in expander so a cancel can reach it.
     */
    private Playlist expandPlaylist(int filesResId,		    					           
				    				int titlesResId,		                
				    				int descriptionsResId,
				    				int trackTypesResId,
           				            Playlist playlist) 
	{
		Playlist expandedPlaylist = null;

		// re-assemble playlist from new parts
    	Resources resources = getResources();
    	if (resources != null)
    	{
    		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
    		if (expander != null)
    		{
    			String[] newFilesArray = resources.getStringArray(filesResId);
    			String[] newTitlesArray = resources.getStringArray(titlesResId);
    			String[] newDescriptionsArray = resources.getStringArray(descriptionsResId);
    			String[] newTrackTypesArray = resources.getStringArray(trackTypesResId);
						    			
		    	// carry over the attributes of the current playlist
    			expander.author = playlist.author;
    			expander.imageUrl = playlist.imageUrl;
    			expander.description = playlist.description;
    			expander.link = playlist.link;
    			
    			expandedPlaylist = expander
    				.addTracks(newFilesArray, newTitlesArray, newDescriptionsArray, newTrackTypesArray)
    				.build();	
    		}		    				           			            	    	    		
    	}
		return(expandedPlaylist);
	}

	/**
     * Handles cancel requests right away, before the intent is queued
     * for onHandleIntent().
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) 
    {
    	// The flags set here are what the worker thread checks after load and expand return; the
    	// loader is flagged by setting its state field directly.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		
    		if (loader != null)
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		if (expander != null)
    		{
    			expander.cancel();
    		}
    		
    		
    		// stopSelf asks the system to stop the service, which leads to onDestroy flagging any
    		// job still running.
    		stopSelf();
    	}
    	
        // Every intent, cancel included, is still passed on so IntentService can queue it.
        return super.onStartCommand(intent, flags, startId);
    }
}
