package com.mivorio.dev430593.app578365;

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
 * An {@link IntentService} subclass for handling loading, expanding, and
 * saving a playlist off the UI thread.
 */
public class Podcast20681_PlaylistManager extends IntentService 
{
	/**
	 * Action and broadcast names derive from this prefix and preference names from it too, so
	 * changing it orphans the stored status and every sender or receiver using the old names.
	 */
	private static final String  ACTION_BASE                    = getActionPrefix();
	private static final String  EXTRA_BASE                     = "com.mivorio.dev430593.app578365.PlaylistManager.";

	private static final String  ACTION_LOAD_PLAYLIST           = ACTION_BASE + "action.LOAD";
	private static final String  ACTION_EXPAND_PLAYLIST         = ACTION_BASE + "action.EXPAND";
	private static final String  ACTION_SAVE_PLAYLIST           = ACTION_BASE + "action.SAVE";
	
	private static final String  ACTION_CANCEL                  = ACTION_BASE + "action.CANCEL";

	private static final String  ACTION_PLAYLIST_LOADED         = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String  ACTION_PLAYLIST_NOT_LOADED     = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String  ACTION_PLAYLIST_EXPANDED       = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String  ACTION_PLAYLIST_SAVED          = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String  ACTION_ERROR                   = ACTION_BASE + "broadcast.ERROR";
	
	private static final String  EXTRA_FILENAME                 = EXTRA_BASE + "extra.FILENAME";
	private static final String  EXTRA_MAX_AGE_MILLI_SECONDS    = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	
	private static final String  EXTRA_FILES_RES_ID             = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String  EXTRA_TITLES_RES_ID            = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String  EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String  EXTRA_TRACK_YPES_RES_ID        = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	
	private static final String  EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String  EXTRA_STATUS                   = EXTRA_BASE + "extra.STATUS";
	private static final String  EXTRA_PLAYLIST_ID              = EXTRA_BASE + "extra.PLAYLIST_ID";

	/**
	 * Drops the trailing dot of the prefix, so the preferences file is the prefix without its
	 * final separator.
	 */
	private static final String  PREFS_NAME                     = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
	private static final String  PREFS_STATUS                   = "STATUS";
	
	// Status of the most recent load, expand, or save operation. It is also
	// stored in the shared preferences.
	private volatile PlaylistStatus      status                 = PlaylistStatus.UNKNOWN;

	// Reference to the loader that is currently tasked to load the playlist, if any
	private volatile Playlist.PlaylistLoader  loader;

	// Reference to the expander that is currently tasked to expand the playlist, if any
	private volatile Playlist.PlaylistBuilder expander;

	// Set once a cancel request has been received
	private volatile boolean             cancelled              = false;

	// Reference to the current playlist, in its current state
	private static Playlist              currentPlaylist        = null;

	// Manager for the local broadcast  
	private LocalBroadcastManager       broadcastManager;

	/**
	 * Creates an intent that starts this service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast20681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,                 filename);
		// A zero maximum age disables the staleness check in loadPlaylist, so any saved copy is
		// accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLI_SECONDS,    (long) 0);
		return intent;
		}

	/**
	 * Attempts to load a specified playlist. When the function returns
	 * a playlist, the playlist is ready for use.   
	 * 
	 * @param 	filename  Filename of the serialized playlist file
	 * @param 	maxAgeMilliseconds       Maximum age of the playlist that is still considered valid.
	 * @return the loaded playlist, or <code>null</code> otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
		{
		Playlist  playlist = null;
		
		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
		// another thread while load blocks.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		
		try
			{
			// The clock is read before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long    timestamp       = System.currentTimeMillis(); 
			loader.load(this, filename);
			
			// If loading was neither cancelled nor failed...
			if (!loader.isCancelled() && !loader.hasFailed())
				{
				// Make sure it isn't too old
				long  storedTimestamp = loader.timestamp;
				long  age             = timestamp - storedTimestamp;
				// A negative age means the stored timestamp lies in the future; it counts as stale
				// rather than fresh. Example: a limit of 86400000 rejects a copy stored 90000000
				// ms ago.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
					setStatus(PlaylistStatus.STALE);
					return playlist;
					}

				// The playlist is loaded -- try to get it right away, given that this
				// is called on a background thread.
				playlist = loader.readPlaylist(this); 
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				}
			else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns null without touching the status; the caller reports the
			// cancellation.
			return playlist;
			
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
		}

	public Podcast20681_PlaylistManager() {
		super("Podcast20681_PlaylistManager");
	}

	// Returns the status info from the last run of the service, which may be
	// from another activity instance.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus  status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences  prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
		}

	/*
	 * Prefix shared by the actions, broadcasts and preferences of this service
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		}

	// Saves the specified playlist, which can be either the "current" one, or
	// another newly loaded one. The former will be the case when the save
	// runs automatically after a playlist expansion is complete.   
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, is reported as a save error without
		// attempting any write.
		if (playlist == null || filename == null || "".equals(filename))
			{        			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
			}

		setStatus(PlaylistStatus.SAVING);
			
		// Replaces the loader field, so a later cancel or onDestroy acts on this save loader
		// instead of the earlier load one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
			
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
			}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is written to the preferences as well, so other components and later
		// instances can read it through getStatus.
		putStatus(PREFS_STATUS, newStatus);
		}

	// Broadcast successful saving of the specified playlist
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,  filename);
		broadcastManager.sendBroadcast(intent);
		}

	private void putStatus(String key, PlaylistStatus status) {
		
		SharedPreferences  prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
	
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putString(key, status.name());
		// commit writes synchronously; this runs on the worker thread, so blocking there does not
		// hold up the UI.
		editor.commit();
			
		}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,  status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME,  filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
		broadcastManager.sendBroadcast(intent);
		}

	/*
	 * Externally visible functions to track and manage the playlist status
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Determines whether the service was expanding a playlist the last time it checked
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
		}

	// Determines whether the service was loading a playlist the last time it checked
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too, since expansion follows a load before the playlist is
		// usable.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}

	// Determines whether the service was saving a playlist the last time it checked
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving as well, because an expansion may end with an automatic save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}

	// Save a reference to the broadcast manager that manages sending our broadcasts
	@Override 
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
		}
	
	// Stops a loader or expander that is still at work when the service goes away.
	@Override 
	public void onDestroy() {
		// A loader that is not saving and is still busy gets cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
	    super.onDestroy();
		}
	
	/**
	 * This service processes all playlist management activity off the UI thread.
	 * Performs tasks that, in most cases, cause it's thread to block until complete.
	 * This includes deserializing any previously saved version if available and
	 * not out-of-date, expanding the version that was loaded with the tracks
	 * from the resource arrays, and optionally saving the expanded version. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	        	// Set the status to started, so the user interface can update accordingly
				setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra the limit defaults to one day; createLoadIntent always sets 0,
	        	// which means no age limit.
	        	final long   maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLI_SECONDS,  86400000); // 86400000 = 1 day (60 * 60 *24 *1000)  

	        	// See if there is a saved copy of a recent enough version on the local
	        	// file system. If so load it. If not, report it as not loaded.
	        	Playlist  playlist = null;
	        	if (filename != null && !"".equals(filename)) {
	            	playlist = loadPlaylist(filename, maxAgeMilliseconds);
	            	
		        	// See if the loading was cancelled since it was started. If so, don't broadcast the playlist.
	            	if (cancelled  || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            		return;
	            		}
	            	
	            	// A null playlist here covers a missing, stale or failed file; the status set
	            	// during loading goes out with the broadcast.
	            	if (playlist == null) {
						Intent  notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS,    status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME,  filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
	            		}
	            	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        		}
	        	
	            // Broadcast successful loading of the playlist. Load it into the current
	            // playlist
	        	if (playlist != null) {
		        	Intent  createIntent = new Intent();
		        	createIntent.setAction(ACTION_PLAYLIST_LOADED);
		        	createIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	currentPlaylist = playlist;
		        	createIntent.putExtra(EXTRA_FILENAME,     filename);
		    		createIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
		        	broadcastManager.sendBroadcast(createIntent);
		        	}

	        	return;
	            }
	        
	        // Take the current playlist, and expand its track list with the tracks
	        // from the resource arrays.
	        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

	        	// Get the current playlist, if there is one
	        	Playlist  playlist = currentPlaylist;
	        	if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        		}
	        	String    playlistId = playlist.id;
	        	
	        	// Get the playlist configuration values from the intent
	        	int                filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,         0);
	        	int                titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,        0);
	        	int                descrResId        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
	        	int                trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_YPES_RES_ID,    0);
	        	String             filename          = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null filename passes this check, so savePlaylist must reject it and report a
	        	// save error.
	        	boolean            saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false));
	        	
	        	Playlist           expandedPlaylist = null;

	        	// If the request for expansion was cancelled, report this status
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.id);
	        		return;
	        		}

	        	// Ensure we have a current playlist
	        	else if (playlist != null)
	        		{
	        		Resources  res = getResources();
	        		if (res != null) 
	        			{
	        			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	        			if (expander != null)
	        				{
	        				// Missing resource ids default to 0, and getStringArray throws for an
	        				// id that does not exist.
	        				String[]  files      = res.getStringArray(filesResId);
	        				String[]  titles     = res.getStringArray(titlesResId);
	        				String[]  descrs     = res.getStringArray(descrResId);
	        				String[]  trackTypes = res.getStringArray(trackTypesResId);
	        				expander.description = playlist.description;
	        				expander.imageUrl = playlist.imageUrl;
	        				expander.author = playlist.author; 
	        				expander.link = playlist.link; 
	        				// The builder keeps the original id, title and metadata and only adds
	        				// the tracks from the resource arrays.
	        				expandedPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
	        				}
	        			}
	        		}

	        	// If the expansion was canceled, don't load any playlist, but return
	        	// the CANCELLED status.
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null,  playlistId);
	        		return;
	        		}

	        	// The playlist expanded OK. Make it the current playlist, broadcast it,
	        	// and save it if requested.
	        	if (expandedPlaylist != null) {
	        		
	        		setStatus(PlaylistStatus.EXPANDED);
	        		
	            	if (playlist != null)
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	            	
		            // Broadcast successful expanding of the playlist. Load it into the current
		            // playlist
		        	if (expandedPlaylist != null) {
			        	Intent  expandIntent = new Intent();
			        	expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        	expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The expanded playlist replaces the current one before the broadcast, so
			        	// receivers that read getCurrentPlaylist see it.
			        	currentPlaylist = expandedPlaylist;
			        	expandIntent.putExtra(EXTRA_PLAYLIST_ID,  expandedPlaylist.id);
			        	broadcastManager.sendBroadcast(expandIntent);
			        	}
		        	
		        	if (saveAfterExpanding)
		        		savePlaylist(expandedPlaylist, filename);

	        		return;
	        		}

	        	// Otherwise set the failure state and broadcast the failure.
	        	else
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	// The error broadcast is sent outside the else; it is reached only when no
	        	// playlist was built.
	        	broadcastError(null, playlistId);
	        	
	        	return;
	        	}
	        
	        // Save the current playlist to a file on the local file system
	        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	        	String             filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(currentPlaylist, filename);
	        	return;
	        	}
	        
	        // Cancellation is handled in onStartCommand
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Nothing is left to do here: onStartCommand has already acted on the cancel
	        	// before the request was queued.
	        	return;
	        	}
	        
	     	}
		}

	// Cancel the current load or expansion right away, before the request
	// reaches the intent queue
	@Override
	public int onStartCommand(Intent  intent, int flags, int startId)
		{
		// Runs on the main thread as soon as the request arrives, while onHandleIntent may still
		// be blocked on an earlier request; that is why cancelling has to happen here.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();
			
			// Stopping the service triggers onDestroy, which cancels anything still running.
			stopSelf();
			}
	    return super.onStartCommand(intent, flags, startId);
		}
	
	} // of class Podcast20681_PlaylistManager
