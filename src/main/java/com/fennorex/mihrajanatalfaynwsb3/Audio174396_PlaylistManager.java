/*
 * Loads, expands and saves one shared playlist in the background, handling request intents one at
 * a time on the IntentService worker thread and reporting results as broadcasts. Load reads
 * storage through loadPlaylist and accepts the file only when its age is within the limit. Expand
 * rebuilds the current playlist from four string-array resources and can go on to save it. Save
 * writes the current list through savePlaylist. The result lives in a static field that outlives
 * the service, and each phase is also written to shared preferences so other components can poll
 * it. A cancel intent is seen in onStartCommand on the main thread and flags the running storage
 * or expander through volatile fields.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174396_PlaylistManager extends IntentService {
	
	/**
	 * Shared preferences file that holds the last phase under the key STATUS; setStatus writes it
	 * and readStatus reads it.
	 */
	public static final String PREFS_FILE_NAME = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager";
	
	/**
	 * Request actions handled by onHandleIntent; CANCEL takes effect in onStartCommand before the
	 * intent is queued.
	 */
	public static final String ACTION_PLAYLIST_LOAD = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_SAVE = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_EXPAND = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts, all sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the phase name
	 * in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.fennorex.mihrajanatalfaynwsb3.Audio174396.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less makes load accept the file whatever its age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four resource ids name the string arrays read during expand; an id the caller leaves
	 * out arrives as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static so the list survives the service being destroyed between requests; it is assigned
	 * before each loaded or expanded broadcast, so receivers calling getPlaylist see the new list.
	 */
	private static Playlist playlist;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;

    public Audio174396_PlaylistManager() {
        super("Audio174396_PlaylistManager");
    }
    
    static Playlist getPlaylist() {
    	return playlist;
    }
    
    /**
     * Replaces the list that the next expand or save will use.
     */
    static void setPlaylist(Playlist newPlaylist) {
    	playlist = newPlaylist;
    }
    
    /**
     * Keeps the phase in memory for broadcast extras and commits it synchronously to preferences,
     * so a static reader sees it by the time the matching broadcast arrives.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE_NAME,MODE_PRIVATE);
    	if (sharedPrefs != null) {
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	if (editor != null) {
		    	editor.putString("STATUS",newStatus.name());
		    	editor.commit();
	    	}
    	}
    }
    
    /**
     * Returns UNKNOWN when no phase has ever been written; otherwise maps the stored name back to
     * the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE_NAME,MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
    		theStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
    	return theStatus;
    }
    
    /**
     * These predicates read the persisted phase, so any context can call them without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus theStatus = readStatus(context); 
    	return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus theStatus = readStatus(context); 
    	return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }
    
        
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can interrupt a load, expand
		// or save already running on the worker; the intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is torn down; a load is cancelled,
		// and so is any running or pending expander.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isSaving()))
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // storage.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename,null);
                } else {                	
	               	Playlist thePlaylist = loadPlaylist(filename,maxAge);
	               	// Cancellation wins over any playlist that was read, so a result that arrives
	               	// after a cancel is dropped.
	               	if (cancelled || 
	               		 (storage != null && storage.isCancelled()) || 
		                 (expander != null && expander.isCancelled())
		            ) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename,null);
		        	} else if (thePlaylist != null) {
		        		if (thePlaylist != null) {
		                	Intent loadedIntent = new Intent();
		                	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	playlist = thePlaylist;
		                	loadedIntent.putExtra(EXTRA_FILENAME,filename);
		                	sendBroadcast(loadedIntent);
		                }
		        	} else {
		            	// Null result with no cancel: EXTRA_STATUS tells receivers why, such as
		            	// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when storage
		            	// reported failure without throwing.
		            	Intent notLoadedIntent = new Intent();
		            	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
		            	notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
		            	sendBroadcast(notLoadedIntent);
		            }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist newPlaylist = null;
        		// Snapshot of the static field, so a concurrent setPlaylist cannot change the
        		// source list in the middle of an expand.
        		final Playlist currentPlaylist = playlist; 
        		if (currentPlaylist != null) {
        			final String currentPlaylistId = currentPlaylist.id;
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving needs the flag and a filename that is not empty; a null filename
	        		// still passes here, and savePlaylist then reports it as ERROR_SAVING.
	        		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,currentPlaylistId);
	        			return;
	        		} else if (currentPlaylist != null) {
	        			final String[] files;
	        			final String[] titles;
	        			final String[] descriptions;
	        			final String[] trackTypes;
	        			final Resources resources = getResources();
	        			if (resources != null) {
	        				// Stored in the field before expanding so a cancel arriving meanwhile
	        				// can reach it; it gets the current id and title here, then path,
	        				// artwork, creator and description below.
	        				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	        				if (expander != null) {
		            			// The caller must supply all four ids, since a missing extra is
		            			// passed here as 0.
		            			files = resources.getStringArray(filesResId);
		            			titles = resources.getStringArray(titlesResId);
		            			descriptions = resources.getStringArray(descriptionsResId);
		            			trackTypes = resources.getStringArray(trackTypesResId);
		            			expander.path = currentPlaylist.path;
		            			expander.artwork = currentPlaylist.artwork;
		            			expander.creator = currentPlaylist.creator;
		            			expander.description = currentPlaylist.description;
		            			newPlaylist = expander.expand(files,titles,descriptions,trackTypes)
		            						.build();
	        				}
	            		}
	        		}
	        		// Checked after the work, so a cancel during expand discards the new list and
	        		// keeps the old one.
	        		if (cancelled || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,currentPlaylistId);
	        		} else if (newPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			if (newPlaylist != null) {
		                	Intent expandedIntent = new Intent();
		                	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	playlist = newPlaylist;
		                	expandedIntent.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
		                	sendBroadcast(expandedIntent);
		                }
		        		// Save follows the expanded broadcast, so receivers get EXPANDED first and
		        		// then SAVED or ERROR.
		        		if (saveAfterExpanding) {
		        			savePlaylist(newPlaylist,filename);
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null,currentPlaylistId);
		            }
        		} else {
        			// No playlist has been loaded yet, so there is nothing to expand and no id to
        			// report.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null,null);
        		}
        	} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever the static field holds; a null playlist or empty filename ends in
        		// ERROR_SAVING.
        		final Playlist thePlaylist = playlist;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(thePlaylist,filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
            }
        }
    }

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
	    	try {
	    		// The clock is read before the load, so the file's age is measured from the start
	    		// of the request.
	    		final long now = System.currentTimeMillis();
	    		storage.load(this,filename);
	    		if (!storage.isCancelled() && !storage.hasFailed()) {
		    		final long fileAge = now - storage.lastModified;
		    		// With the one-day default of 86,400,000 ms, a file written two hours ago has
		    		// age 7,200,000 and is read as FRESH, while one written 25 hours ago is STALE
		    		// and is not read; a modification time in the future gives a negative age and
		    		// also counts as STALE.
		    		if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
		    			newPlaylist = storage.read(this);
		    			setStatus(PlaylistStatus.FRESH);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		}
		    } catch (FileNotFoundException ex) {
		    	// A missing file returns null, so onHandleIntent reports it as not loaded, not as
		    	// an error.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException ex) {
		    	ex.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
	    return newPlaylist;
	}
	
	/**
	 * The storage is replaced so that cancel and onDestroy act on this writer. Only success returns
	 * early; every other path reaches ERROR_SAVING.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		if (thePlaylist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		storage = new Playlist.PlaylistStorage(thePlaylist);
        	if (storage != null) {
        		try {
					storage.save(this,filename);
					// SAVED is committed before the broadcast, so a receiver that polls readStatus
					// sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME,filename);
					sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	} 
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename,null);
		
	}

	/**
	 * Reads the in-memory status, so callers set the failure phase first; the filename and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		sendBroadcast(intent);
	}
	
}
