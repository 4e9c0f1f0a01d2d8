package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev430593.app578365.Playlist.PlaylistBuilder;
import com.mivorio.dev430593.app578365.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a single worker thread; cancel requests are
 * intercepted in onStartCommand so they take effect while a request is still running.
 */
public class Podcast19619_PlaylistManager extends IntentService {
	
    private static final String PREFS_KEY = "com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Mirrors the last status written to preferences, so the worker thread and the main thread
     * both see the newest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_PREFIX =
    	"com.mivorio.dev430593.app578365.Podcast19619.PlaylistManager.";
    
    /**
     * These broadcast actions are notifications of events.
     */
 
    /**
     * Broadcast when a playlist has been loaded from file.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   
    /**
     * Broadcast when a playlist cannot be loaded from file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when a playlist has been saved to a file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
  	  	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        
    /**
     * Broadcast when a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   
    /**
     * Broadcast when loading, expanding or saving fails or is cancelled.
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
    	ACTION_PREFIX + "broadcast.ERROR";
   
    /**
     * These actions are requests to do something.
     */

    /**
     * Load a playlist from a file.
     * A positive non-zero maximum age value overrides the default value.
     * A zero maximum age value prevents age checking.
     */
    private static final String ACTION_LOAD =
    	ACTION_PREFIX + "action.LOAD";
    
    /**
     * Expand the current playlist.
     */
    private static final String ACTION_EXPAND =
    	ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Save the current playlist to a file.
     */
    private static final String ACTION_SAVE =
      	ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel loading and expansion.
     */
    public static final String ACTION_CANCEL =
    	ACTION_PREFIX + "action.CANCEL";

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /*
     * Broadcast extras:
     * 
     * STATUS: PlaylistStatus name, in broadcasts about errors.
     * FILENAME: file name, when defined
     * PLAYLIST_ID: playlist id, when defined
     */
    public static final String EXTRA_STATUS =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
   
    /*
     * ACTION_EXPAND has these extras:
     * 
     * FILES_RES_ID: Resource ID for track file names
     * TITLES_RES_ID: Resource ID for track titles
     * DESCRIPTIONS_RES_ID: Resource ID for track descriptions.
     * TRACK_TYPES_RES_ID: Resource ID for track types.
     * A valid resource ID is required in each case.
     * FILENAME: the expanded playlist will be saved to this filename,
     * but only if SAVE_AFTER_EXPANDING is true.
     * SAVE_AFTER_EXPANDING: if true, causes the expanded playlist to be
     * saved to FILENAME.
     */
    public static final String EXTRA_FILES_RES_ID =
      	"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
       	"com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * ACTION_LOAD has this extra:
     *
     * MAX_AGE_MILLISECS: the maximum age of a loaded playlist, in milliseconds.
     * If the loaded file is older than this, it is treated as stale.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
      	"com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    //-----------------------------------------------------------------------------
    //                        Helper methods
    //-----------------------------------------------------------------------------

    private static Playlist currentPlaylist;

    /**
     * Shared by every instance of the service and by callers, so a loaded or expanded playlist
     * outlives the service that produced it.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * The load intent it builds always turns the age check off, so the default 24 hour limit only
     * applies to load intents built elsewhere.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19619_PlaylistManager.class); 
    	intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age disables the age check
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return  intent;
    }
   
    /**
     * Read the last saved status from preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	// Defaults to UNKNOWN when nothing has been saved yet; a stored name that matches no
    	// PlaylistStatus constant makes valueOf throw.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
       	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_KEY,
       			Context.MODE_PRIVATE);
       	if (prefs != null && prefs.contains(PREF_STATUS)) {
       		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
       	}
       	return status;
    }
    
    /**
     * Reads the persisted status, so the answer can still reflect a run from an earlier service
     * instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus code = readStatus(wrapper);
        return code == PlaylistStatus.SAVING || code == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus code = readStatus(wrapper);
        return code == PlaylistStatus.LOADING || code == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
    	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistBuilder expander;
    
	/**
     * Instantiate with the given name for the worker thread.
     */
    public Podcast19619_PlaylistManager() {
        super("Podcast19619_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is never cancelled on destroy, so the file being written is not cut
    	// off; loads and expansions are.
    	if (status != PlaylistStatus.SAVING &&
    			loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Handle the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// Load a playlist
            	setStatus(PlaylistStatus.LOADING);
            	// Checked for null before the empty test, so a missing extra and an empty extra
            	// both end in ERROR_LOADING.
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default to 24 hours
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
    				Playlist playlist = loadPlaylist(filename, maxAge);
    				// Any cancel flag counts, including a stale expander flag from an earlier
    				// request, because the expander is not reset here.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist == null) {
    					final Intent notLoadedIntent = new Intent();
    					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status tells listeners why nothing loaded: STALE, NOT_FOUND or
    					// ERROR_LOADING, as set inside loadPlaylist.
    					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(notLoadedIntent);
    				} else {
    					final Intent loadedIntent = new Intent();
    					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Set only after a successful, uncancelled load, so a failed load keeps
    					// the previous playlist.
    					currentPlaylist = playlist;
    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
    					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(loadedIntent);
    				}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expand the current playlist
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	final Playlist expanded;
            	if (playlist == null) {
            		expanded = null;
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		final String playlistId = playlist.id;
            		// Zero means the extra was absent. Each of these ids must be valid, or
            		// getStringArray throws on the worker thread.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename still passes this test, but savePlaylist rejects it and
            		// reports ERROR_SAVING.
            		final boolean saveAfter = !"".equals(filename) && 
            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
            			expanded = null;
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		} else if (playlist != null) {
            			final Resources resources = getResources();
            			if (resources != null) {
            				expander = new PlaylistBuilder(playlist.id, playlist.name);
            				if (expander != null) {
            					final String[] files = resources.getStringArray(filesResId);
            					final String[] titles = resources.getStringArray(titlesResId);
            					final String[] descriptions = resources.getStringArray(descriptionsResId);
            					final String[] types = resources.getStringArray(typesResId);
            					// Metadata is copied from the current playlist so the expanded one
            					// keeps its image, title, author and description.
            					final PlaylistBuilder builder = expander;
            					builder.imageUrl = playlist.imageUrl;
            					builder.title = playlist.title;
            					builder.author = playlist.author;
            					builder.description = playlist.description;
            					expanded = builder
            							.addTracks(files, titles, descriptions, types)
            							.build();
            				} else {
            					expanded = null;
            				}
            			} else {
            				expanded = null;
            			}
            		} else {
            			expanded = null;
            		}
					// Checked after build so that a cancel arriving mid-expansion is reported as a
					// cancel, not as a success or an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
    					// Notify service that playlist has changed
    					AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
	    					final Intent expandedIntent = new Intent();
	    					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the current one before listeners are
	    					// told, so getCurrentPlaylist already returns it when they react.
	    					currentPlaylist = expanded;
	    					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    					broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Save the current playlist to a file.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to be done
            }
    	}
    }

    /**
     * Handle cancel requests at once, before they reach the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The system can pass a null intent when it restarts the service, so the action is read
    	// defensively.
    	final String action = intent != null ?
    			intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
        	// Sets the flags directly on this thread, because the worker thread is busy with the
        	// request being cancelled; onHandleIntent reads them afterwards.
        	cancelled = true;
        	if (loader != null) {
	    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast notification that a playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

    /**
     * @return		null if an exception is thrown from reading the file,
     * 				or if the loaded file is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// now is taken before loading, so the time the load itself takes does not
					// count toward the age. A negative age, meaning the file was stamped in the
					// future, is treated as stale unless the age check is off.
					final long age = now - loader.timestamp;
					// A maxAge of zero or less skips the age check entirely. For example, maxAge
					// 86,400,000 accepts any age from 0 to 86,400,000 ms.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				    	playlist = loader.readPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	// The audio service receives the playlist as soon as it is built, before
				    	// the loaded broadcast goes out.
				    	AudioService.onPlaylistLoaded(playlist);
					} else {
				    	setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Only FileNotFoundException is reported as NOT_FOUND; every other IOException
				// becomes ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename falls through to ERROR_SAVING without
    	// touching any file.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader means onDestroy and cancel act on the save from now on, not on
        	// an earlier load.
        	loader = new PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns early so a successful save does not reach the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Writes both the in-memory status and the persisted one; the helper methods read only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
       	saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String preference, PlaylistStatus status) {
    	final SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString(preference, status.name());
    			// commit writes synchronously, which is acceptable here because this always runs
    			// on the worker thread or in lifecycle callbacks.
    			edit.commit();
    		}
    	}
      }
    
    /**
     * Broadcast notification of an error.
     */
	private void broadcastError(String filename, String playlistId) {
    	final Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reports whatever status was set last, so setStatus must be called before this method.
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(errorIntent);
	}
}
