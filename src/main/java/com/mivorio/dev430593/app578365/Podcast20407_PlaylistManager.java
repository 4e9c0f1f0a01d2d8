/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on earlier, in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can read progress from any Context without a running instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in a static field, so EXPAND and SAVE act on whatever the last successful LOAD
 * or EXPAND left there.
 */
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
import com.mivorio.dev430593.app578365.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast20407_PlaylistManager extends IntentService {
	// Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager.";
    /**
     * Every incoming action, like every broadcast action below, begins with ACTION_PREFIX.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.";
    /**
     * Extra keys use their own prefix, distinct from ACTION_PREFIX, so senders and receivers must
     * use these exact constants.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +	"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Preferences
    private static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast20407.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * NOT_LOADED carries EXTRA_STATUS to say why, for example STALE or NOT_FOUND, while ERROR
     * carries the status plus whichever filename or playlist id was known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it instead of taking a
     * playlist from the intent.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * hence volatile; it also supplies EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the PlaylistLoader created by the latest load or save, so a cancel can mark it
	 * CANCELLED.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Podcast20407_PlaylistManager() {
		super("Podcast20407_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent aimed at this service class.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Podcast20407_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Try to load the playlist even if its old (i.e. never too old)
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Every action and broadcast action name in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even when no service instance is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status =  PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every branch that reports a result sends
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load is marked CANCELLED, and a
		// pending or running build is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without touching the status.
		if (intent == null) {
			return;
		} else {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first so isLoadingOrExpanding sees the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 1000*24*60*60 = 86,400,000 ms, one day;
				// createLoadIntent always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 24 * 60 * 60);
				// An empty or missing filename fails at once; broadcastError reads the current
				// status, so setStatus must come before it.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Check that we didn't cancel while loading
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status extra tells receivers which reason applied, such as STALE,
						// NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Broadcast that the playlis has been loaded
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before sending, so receivers
								// calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist left by an earlier LOAD or EXPAND; with none it ends as
				// ERROR_EXPANDING with no filename or id.
				final Playlist currentPlaylist = Podcast20407_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currentPlaylist.id;
					// A missing resource-ID extra defaults to 0 and is passed on unchanged to
					// getStringArray in expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a missing filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false); 
								
					// Check that we didn't cancel before expanding
					final Playlist playlist;
					// Returning here means no builder is created for a request cancelled before it
					// began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						playlist = expand(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// Checked after expand, so a cancel during the build also gives
					// CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist is passed here; it is stored by
							// setCurrentPlaylist below.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast that the playlist has been updated
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs on the same worker thread after the broadcast, moving
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							// A null from expand is reported as ERROR_EXPANDING together with the
							// playlist id.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is current; with none, or with an empty filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Podcast20407_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles the CANCEL action as soon as it is delivered, before any queued
	 * intents are serviced by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
	        // Marking the live loader and builder lets the worker's checks after load and expand
	        // pick up the cancel; stopSelf then asks the system to stop the service, which leads
	        // to onDestroy.
	        if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
	        }
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Succeeds only with a playlist, a non-empty filename and a save that throws no IOException;
	 * otherwise the status becomes ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand and onDestroy see this save;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			try {
				loader.save(Podcast20407_PlaylistManager.this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success){
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
	 * the age check; every other path returns null, with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so a slow load does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(Podcast20407_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10,000, timestamp 4,000 and max age 5,000 give age 6,000, so
					// the result is STALE; with max age 0 the check is skipped entirely.
					final long age = now - loader.timestamp;
					// A negative age (timestamp in the future) is treated as stale too
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(Podcast20407_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, of which FileNotFoundException is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status) {
		// Every status change goes through here so the field and the stored preference stay equal.
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}
	
	private void writeStatusPref(String name, PlaylistStatus value){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously on the calling thread, so a readStatus right after
				// it sees the new value.
				editor.commit();
			}	
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Builds an expanded playlist from the given string-array resources
	 */
	Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	// Returns null when the playlist or Resources is null; the builder is kept in the expander
    	// field so a cancel can reach it during build.
    	Playlist result = null;
        
    	if (playlist == null) {
    		return result;
    	} else {
    		Resources resources = getResources();
    		if (resources != null) {
    			expander = new PlaylistBuilder(playlist.id, playlist.name);
    			if (expander != null) {
    				// getStringArray throws Resources.NotFoundException for an ID that names no
    				// array, such as the default 0.
    				String[] files = resources.getStringArray(filesResId);
    				String[] titles = resources.getStringArray(titlesResId);
    				String[] descriptions = resources.getStringArray(descriptionsResId);
    				String[] trackTypes = resources.getStringArray(trackTypesResId);
    				PlaylistBuilder builder = expander;
    				// The builder starts from the existing metadata, and the resource arrays are then
    				// passed to addTracks.
    				builder.author = playlist.author;
    				builder.description = playlist.description;
    				builder.imageUrl = playlist.imageUrl;
    				builder.link = playlist.link;
    				result = builder.addTracks(files, titles, descriptions, trackTypes).build();
    			}
    		}
    	}
    	return result;
    }
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is always sent, so callers set the failing status first;
		// filename and playlist id are added only when not null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
