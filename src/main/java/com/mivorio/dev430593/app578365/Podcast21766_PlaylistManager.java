package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves the current playlist in the background.
 * 
 * Broadcasts actions as the playlist is read or expanded for a client application to respond to.
 * Once actions are broadcast, the listener can then query this service to get the full playlist. 
 * A client application should register a local broadcast receiver to receive broadcasts for the
 * following actions:
  <ul>
  <li>com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_LOADED
  <li>com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
  <li>com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_EXPANDED
  <li>com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_SAVED
  <li>com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.ERROR
  </ul>
 * A running operation can be cancelled by starting this service with an intent whose
 * action is ACTION_CANCEL. The current status of this manager can be queried using getStatus(context).
 */
public class Podcast21766_PlaylistManager extends IntentService {
	/**
	 * Action for the current playlist to be written to a file.
	 * Requires a file name to be set in intent extra
	 * EXTRA_FILENAME with the file name to save the
	 * current playlist into.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.action.SAVE";
	
	/**
	 * Action for the current playlist to be loaded from a file.
	 * Requires a file name to be set in intent extra 
	 * EXTRA_FILENAME.
	 * 
	 * Set an extra EXTRA_MAX_AGE_MILLISECS to specify the 
	 * time to consider the playlist still fresh. A value of
	 * zero or less disables the check. If the saved playlist
	 * is older, it is not loaded and PLAYLIST_NOT_LOADED is
	 * broadcast with the status STALE.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.action.LOAD";

	/**
	 * Action for the current playlist to be expanded with tracks from the resources.
	 * Requires the string array resource ids of the files, titles, descriptions and
	 * track types to be set in EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
	 * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID.
	 * If EXTRA_SAVE_AFTER_EXPANDING is set, then the expanded playlist
	 * is saved to the file name set in EXTRA_FILENAME.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.action.EXPAND";

	/**
	 * Cancels loading, expanding or saving the playlist.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.action.CANCEL";

	/**
	 * The prefix for managed actions.
	 */
	public static String getActionPrefix() {
		// Every action, broadcast and preferences name in this class begins with this prefix, so
		// receivers can match managed actions by it.
		return "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.";
	}

	/**
	 * Broadcast action that the current playlist has been loaded.
	 * The playlist can then be queried by calling getCurrentPlaylist().
	 * EXTRA_FILENAME holds the file name and EXTRA_PLAYLIST_ID the id
	 * of the loaded playlist.
	 **/
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action that the playlist could not be loaded.
	 * EXTRA_STATUS holds the status and EXTRA_FILENAME the file name.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** 
	 * Broadcast action that the current playlist has been expanded.
	 * The playlist can then be queried by calling getCurrentPlaylist().
	 * EXTRA_PLAYLIST_ID holds the id of the expanded playlist.
	 **/
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** 
	 * Broadcast action that the current playlist has been saved.
	 * EXTRA_FILENAME holds the file name the playlist was saved to.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.PLAYLIST_SAVED";

   
	/** 
	 * Broadcast action that an error occurred. Check extra EXTRA_STATUS to get the status.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Get the current playlist last loaded.
	 * @return The current playlist that was last loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets you set the current playlist without loading it.
	 * @param theCurrentPlaylist the current playlist to set.
	 */
	static void setCurrentPlaylist(
			final Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}

	/**
	 * Gets the current status of the playlist manager.
	 * 
	 * @param context The context of the caller.
	 * @return The current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(
			final android.content.ContextWrapper context) {
		// The status is read from shared preferences, not the static field, so it reflects what
		// the service last committed even when this is called from another component.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager", Context.MODE_PRIVATE);
		// A missing preferences file or missing key leaves the status UNKNOWN; valueOf throws if
		// the stored text is not a PlaylistStatus name.
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * Gets whether the manager is loading or expanding the playlist.
	 * 
     * @param context The context of the caller.
     * @return Whether the playlist manager is loading or expanding the playlist.
     */
	static boolean isLoadingOrExpanding(
			final android.content.ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the manager is expanding the playlist.
	 * 
	 * @param context The context of the caller.
	 * @return Whether the playlist manager is expanding the playlist.
	 */
	static boolean isExpanding(
			final android.content.ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the manager is saving the playlist, or expanding it and saving it.
	 * @param context The context of the caller.
	 * @return Whether the playlist manager is saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(
			final android.content.ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create an intent to load the playlist from the given file, whatever its age.
	 * @param caller the context that is calling this method.
	 * @param expansionFile the file to load the playlist from.
	 * @return Intent to send to start the service.
	 */
	static Intent createLoadIntent(final android.content.Context caller,
			final String expansionFile) {
		final Intent intent = new Intent(ACTION_LOAD, null, caller,
				Podcast21766_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, expansionFile);
		// Zero disables the freshness check, so a playlist of any age is loaded; leaving the extra
		// out would apply the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * One day: 1000 ms * 60 * 60 * 24 = 86,400,000 ms, used when ACTION_LOAD carries no max age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * The current playlist that was last read.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The broadcast manager used to broadcast messages to listeners.
	 */
    private LocalBroadcastManager broadcastManager;
	/**
	 * The builder that was last used to expand the playlist.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
    /**
     * The loader that was last used to load or save the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
	
    /**
     * Whether the current operation was cancelled for saving or expanding or 
     * loading the playlist.
     */
	private volatile boolean cancelled;
	
	/**
	 * The status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Creates a new playlist manager object.
     */
	public Podcast21766_PlaylistManager() {
		super("Podcast21766_PlaylistManager");
	}

	/**
	 * Broadcasts a playlist saved action to the caller.
	 * @param filename the filename used to save the
	 * playlist.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts stay inside this process through the local broadcast manager, so only
		// receivers registered with it see them.
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must be set here, before any intent is handled, because every
		// broadcast helper uses it without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Cancels a running load or expand before the service is destroyed.
     */
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish so the file is not left half written; only a read
    	// or an unrelated write is cancelled.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist from file if it exists.
     * @param filename the filename to load the playlist from.
     * @param maxAgeMilliseconds the maximum age of the saved playlist; zero or less allows any age.
     * @return The playlist loaded from file, or null.
     */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist stations = null;
		if (loader != null) {
            try {
            	// The time is taken before reading so a slow read does not count against the
            	// playlist's age.
            	final long now = System.currentTimeMillis();
            	loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// A negative age means the saved timestamp lies in the future; that playlist
                	// is treated as stale unless the check is disabled.
                	final long age = now - loader.timestamp;
                	if (maxAgeMilliseconds <= 0L ||
                			(
                					(age >= 0L && age <= maxAgeMilliseconds)
                					)
                			){
	                    stations = loader.readPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
					    // The audio service is told before the caller broadcasts, so it already
					    // has the playlist when listeners react.
					    AudioService.onPlaylistLoaded(stations);
                	} else {
	                	setStatus(PlaylistStatus.STALE);
                	}
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
            	// A missing file is reported as NOT_FOUND rather than as an error, letting a first
            	// run fall through to PLAYLIST_NOT_LOADED.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return stations;
	}

    /**
     * Saves the current playlist to the given filename.
     * @param thePlaylist the playlist to save
     * @param filename the filename to save the playlist to.
     */
	private void savePlaylist(
			final Playlist thePlaylist,
			final String filename) {
		// A null playlist or a null or empty file name skips the write and goes straight to
		// ERROR_SAVING.
		if (thePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
		    	// Returning here keeps the error status and broadcast below for the failure paths
		    	// only.
		    	return;
			} catch (final IOException e) {
                e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		// The file name may be null here; broadcastError then leaves out the file name extra.
		broadcastError(filename, null);
    }
	
    /**
     * Sets the status of the manager and writes it to the
     * shared preferences.
     * @param theStatus The status to set.
     */
    private void setStatus(final PlaylistStatus theStatus) {
    	status = theStatus;
    	writeStatus("STATUS", theStatus);
    }
    
    	/**
         * Writes the status to preferences, so others can read
         * the current value.
         * @param key the key to write the value to.
         * @param theStatus the status to write.
         */
    private void writeStatus(
    		final String key,
    		final PlaylistStatus theStatus) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app578365.Podcast21766.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, theStatus.name());
				// commit writes synchronously, so getStatus called right after sees the new value.
				prefsEditor.commit();
			}
		}
    }

    /**
     * Broadcasts an error message to listeners.
     * @param filename the filename to include in the broadcast.
     * @param playlistId the playlist id to include in the broadcast.
     */
	private void broadcastError(
        final String filename,
        final String playlistId) {
                final Intent i = new Intent();
                i.setAction(BROADCAST_ERROR);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra carries whatever status was set just before the call, so
                // callers must set it first.
                i.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) {
                        i.putExtra(EXTRA_FILENAME, filename);
                }
                if (playlistId != null) {
                        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                }
                broadcastManager.sendBroadcast(i);
        }

	/**
	 * Does the action defined in the Intent. 
	 * Matching actions: ACTION_LOAD, ACTION_SAVE, and ACTION_EXPAND.
	 * The result is broadcast to listeners.
     * 
     * @param intent For ACTION_LOAD, EXTRA_FILENAME is the filename to load the playlist from.
     * For ACTION_SAVE, EXTRA_FILENAME is the filename to save the playlist to.
     * For ACTION_EXPAND, EXTRA_FILENAME is the filename to save the playlist to after expanding,
     * and EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID 
	 * are the string array resource ids holding the file names, titles, descriptions and track types
	 * of the tracks.
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                		// LOADING is committed first so isLoadingOrExpanding reports true for the
                		// whole load.
                		setStatus(PlaylistStatus.LOADING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                        if (filename != null && !"".equals(filename)) {
	                		final Playlist thePlaylist = loadPlaylist(filename, maxAgeMilliseconds);
	                		// The cancelled flag is set from onStartCommand on the main thread
	                		// while this runs on the worker thread, which is why it and the loader
	                		// and builder are volatile.
	                		if (!cancelled && 
	                			(loader == null || !loader.isCancelled()) &&
	                			(builder == null || !builder.isCancelled()) ){ // Don't broadcast results if loader or builder has been cancelled.
	                			if (thePlaylist != null) {
			                        if (thePlaylist != null) {
			                                final Intent i = new Intent();
			                                i.setAction(BROADCAST_PLAYLIST_LOADED);
			                                i.addCategory(Intent.CATEGORY_DEFAULT);
			                                // Broadcast that the playlist has been read and is ready for use.
			                                setCurrentPlaylist(thePlaylist);
			                                i.putExtra(EXTRA_FILENAME, filename);
			                                i.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
			                                broadcastManager.sendBroadcast(i);
			                        }
	                			} else {
			                                final Intent i = new Intent();
			                                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                                i.addCategory(Intent.CATEGORY_DEFAULT);
			                                // The status holds why nothing loaded, for example
			                                // STALE or NOT_FOUND, as set inside loadPlaylist.
			                                i.putExtra(EXTRA_STATUS, status.name());
			                                i.putExtra(EXTRA_FILENAME, filename);
			                                broadcastManager.sendBroadcast(i);
	                			}
	                		} else {
	                			setStatus(PlaylistStatus.CANCELLED_LOADING);
	                			broadcastError(filename, null);
	                		}
                        } else {
                			// An intent without a file name fails straight away without touching
                			// the loader.
                			setStatus(PlaylistStatus.ERROR_LOADING);
                			broadcastError(filename, null);
                        }
                } else if (ACTION_EXPAND.equals(action)) {
            		setStatus(PlaylistStatus.EXPANDING);
            			final Playlist thePlaylist = getCurrentPlaylist();
            			String expandedPlaylistId = null;
            			if (thePlaylist != null) {
	                		expandedPlaylistId = thePlaylist.id;
	                        // A missing resource id extra is 0, and getStringArray throws
	                        // Resources.NotFoundException for it.
	                        final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                        // Get the resource from which to read the titles.
	                        final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                        // Get the resource from which to read the descriptions.
	                        final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                        // Get the resource from which to read the track types.
	                        final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                        final String filename = intent.getStringExtra(EXTRA_FILENAME); 
	                        // A null file name passes this test, so saveAfter can be true with no
	                        // file; savePlaylist then reports ERROR_SAVING.
	                        final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                			Playlist expandedPlaylist = null;
	                        if (cancelled) {
	                			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                			broadcastError(null, thePlaylist.id);
	                			return;
	                        } else if (thePlaylist != null) {
	                        	final Resources r = getResources();
	                        	if (r != null) {
	            					builder = new Playlist.PlaylistBuilder(thePlaylist.id, thePlaylist.name);
	            					if (builder != null) {
	                        			final String[] files = r.getStringArray(filesResourceId);
	                        			final String[] titles = r.getStringArray(titlesResourceId);
	                        			final String[] descriptions = r.getStringArray(descriptionsResourceId);
	                        			final String[] trackTypes = r.getStringArray(trackTypesResourceId);
	                        			final Playlist.PlaylistBuilder theBuilder = builder;
	                        			// Site and contact fields are copied from the current
	                        			// playlist so the expanded playlist keeps them.
	                        			theBuilder.title = thePlaylist.title;
	                        			theBuilder.link = thePlaylist.link;
	                        			theBuilder.description = thePlaylist.description;
	                        			theBuilder.author = thePlaylist.author;
	                    				expandedPlaylist = theBuilder.addTracks(files, titles, descriptions, trackTypes).build();
	            					}
	                        	}
	                        }
	            			// A cancel during addTracks or build ends here without broadcasting or
	            			// saving a partial playlist.
	            			if (builder != null && builder.isCancelled()) {
	                			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                			broadcastError(null, expandedPlaylistId);
	                			return;
	            			}
	                	    if (expandedPlaylist != null) {
	                		    setStatus(PlaylistStatus.EXPANDED);
	                		    AudioService.onPlaylistExpanded(expandedPlaylist);
		                        if (expandedPlaylist != null) {
		                                final Intent i = new Intent();
		                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                                i.addCategory(Intent.CATEGORY_DEFAULT);
		                                // Broadcast that the playlist has been expanded and is ready for use.
		                                setCurrentPlaylist(expandedPlaylist);
		                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                                broadcastManager.sendBroadcast(i);
		                        }
		                        if (saveAfter) {
		                        	// Saving runs after the expanded broadcast, so listeners may
		                        	// see EXPANDED and then SAVED or an error.
		                        	savePlaylist(expandedPlaylist, filename);
		                        }
	                	    } else {
	                			setStatus(PlaylistStatus.ERROR_EXPANDING);
	                			broadcastError(null, expandedPlaylistId);
	                	    }
	                	    return;
            			}
            			// Reached only when there is no current playlist to expand.
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, null);
                } else if (ACTION_SAVE.equals(action)) {
            		setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        final Playlist thePlaylist = getCurrentPlaylist();
                        savePlaylist(thePlaylist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                	// Cancelling is handled in onStartCommand.
    				;
                }
        }
	}
	
    /**
     * Sets the cancelled status to true when the action is ACTION_CANCEL,
     * then does a default start command operation.
     * @param intent the intent used to kick off this command.
     * @param flags passed on to the default implementation.
     * @param startId The id used to start this command up.
     * @return the result of the default implementation.
     */
    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId) {
    		if (intent != null) {
            	final String action = intent.getAction();
            	if (ACTION_CANCEL.equals(action)) {
            		// This runs on the main thread as the intent arrives, not queued behind the
            		// running work, so it can stop an operation already in progress.
            		cancelled = true;
            		if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            		}
            		if (builder != null) {
            			builder.cancel();
            		}
        			// Stopping the service also triggers onDestroy, which cancels any loader or
        			// builder still running.
        			stopSelf();
            	}
    		}
            return super.onStartCommand(intent, flags, startId);
    }
}
