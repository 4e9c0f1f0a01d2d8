/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves it back, handling one request at a time on the
 * IntentService worker thread. Callers build intents (createLoadIntent for loads) and
 * onHandleIntent dispatches on the action. Results go out as local broadcasts that carry only a
 * filename and playlist ID, while the playlist object itself sits in the static currentPlaylist.
 * Each step records its status both in a field and in SharedPreferences, so other components can
 * poll it through the static checks. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or builder and stops the service.
 */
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

public class Podcast23636_PlaylistManager extends IntentService {
	
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
	/**
	 * Action strings are built from getPackagePrefix(); the public broadcast actions below use the
	 * same prefix, and receivers must match them exactly.
	 */
	private static final String ACTION_LOAD =
		getPackagePrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
		getPackagePrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =
		getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
		getPackagePrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// The extras used when expanding a Playlist
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
    	"com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the preferences file holding the last status
	private static final String PREFS_NAME =
		"com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager";

    // Preference key under which the last status is stored
	private static final String PREF_KEY_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED =
		getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
		getPackagePrefix() + "broadcast.ERROR";

	private static final String EXTRA_STATUS =
		"com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
	
	// Shared copy of the most recently loaded or expanded playlist;
	// the broadcasts only carry its ID.
	private static Playlist currentPlaylist;
	
	// If an object of this class is already running a load or expand operation
	// we keep a reference to the worker here so we can stop these operations
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistBuilder playlistExpander;
            
    /**
     * Holds the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * report this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate; every result broadcast is app-local and goes through it, so it must
     * exist before onHandleIntent runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
	 * Creates the service with a named worker thread.
	 */
	public Podcast23636_PlaylistManager() {
		// The name labels the worker thread on which onHandleIntent processes queued intents one
		// by one.
		super("Podcast23636_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which turns the staleness check off; an intent
	 * without this extra instead falls back to one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast23636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file through a fresh PlaylistLoader kept in playlistIo, so onStartCommand and
	 * onDestroy can cancel it, and returns a playlist only when the file is fresh. A cancelled
	 * read gives null with the status unchanged; a failed read or IOException gives ERROR_LOADING,
	 * FileNotFoundException gives NOT_FOUND, and an old file gives STALE and null. Only the fresh
	 * path reads the playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		PlaylistStatus state;
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
	        try {   
	        	// now is taken before the load, so the time spent reading does not count towards
	        	// the file's age.
	        	long now = System.currentTimeMillis();
	            playlistIo.load(this, filename);
	            // A cancelled read returns null without touching the status, so the caller's cancel
	            // check decides what is reported; a failed read is reported as ERROR_LOADING.
	            if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
	                // the playlist read operation was cancelled or failed
	                if (playlistIo.hasFailed()) {
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            	return playlist;
	            }
	            // Example: maxAge 86400000 and a timestamp two days old give a diff of 172800000,
	            // which is over the limit, so the result is STALE and null. A timestamp in the
	            // future makes diff negative, which is also STALE. A maxAge of 0 skips the test.
	            long diff = now - playlistIo.timestamp;
	            if (maxAgeMilliSecs > 0L && (diff < 0 || diff > maxAgeMilliSecs)) {
	            	setStatus(PlaylistStatus.STALE);
	            } else {
	                playlist = playlistIo.readPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(playlist);
	            }
	            return playlist;
	        } catch (FileNotFoundException e) {
	        	state = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
		        e.printStackTrace();
				state = PlaylistStatus.ERROR_LOADING;
		    }
			setStatus(state);
		} 
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise valueOf maps the stored name back
	 * to its constant and throws IllegalArgumentException if the text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			state = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return state;
	}

	public static String getPackagePrefix() {
		return "com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that later SAVE and EXPAND requests read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast23636_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader held in playlistIo. A null playlist, a null
	 * or empty filename, or an IOException each end in ERROR_SAVING and an ERROR broadcast without
	 * a playlist ID; success sets SAVED and broadcasts SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus state;
		String playlistId = null;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				state = PlaylistStatus.SAVED;
				setStatus(state);
	            broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		state = PlaylistStatus.ERROR_SAVING;
		setStatus(state);
		broadcastError(filename, playlistId);
	}

	/**
	 * Updates the field and the preference together, so the static checks, which read only the
	 * preference, agree with the running service.
	 */
	private void setStatus(PlaylistStatus state) {
		this.status = state;		
		storeStatus(PREF_KEY_STATUS, state);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * commit writes synchronously on the calling thread, so the status is stored before any
	 * broadcast that follows setStatus.
	 */
	private void storeStatus(String key, PlaylistStatus state) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, state.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name comes from the field, so callers set the failure status first; the filename
	 * and ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast;
		intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * @return the shared current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks the last stored status of the PlaylistManager, regardless of
	 * which Podcast class set it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the last stored status of the PlaylistManager, regardless of
	 * which Podcast class set it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.LOADING
				|| state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the last stored status of the PlaylistManager, regardless of
	 * which Podcast class set it.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.SAVING
				|| state == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
        // While a save is running, the loader is left untouched so the write can finish; otherwise
        // a running or pending loader is marked CANCELLED. A running or pending builder is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
        }
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that status polls see it while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				String playlistId = null;
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loadPlaylist because a cancelled read returns null; any of the
					// three cancel markers turns the result into CANCELLED_LOADING.
					if (cancelled
						|| playlistIo != null && playlistIo.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
						// the read operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
						return;
					}
	                if (playlist != null) {
	                	// Pass the loaded playlist on to the Activity
	                	Intent intentBroadcast;
	                	if (playlist != null) {
							intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver that calls getCurrentPlaylist
							// on LOADED finds the new playlist.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intentBroadcast);
						}
	                    return;
	                } else  {
	                	Intent intentBroadcast;
	                	intentBroadcast = new Intent();
	                	intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	// status carries the reason set by loadPlaylist, such as NOT_FOUND or
	                	// STALE.
	                	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
	                	intentBroadcast.putExtra(EXTRA_FILENAME, filename);	                	
						localBroadcastManager.sendBroadcast(intentBroadcast);
	                	return;
	                }
				} else {
					// A missing or empty filename ends as ERROR_LOADING without opening any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on the shared currentPlaylist; without one it fails at once with
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist newPlaylist = null;
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// Each resource ID defaults to 0 when its extra is missing; the IDs name string
				// arrays that are read with getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the later savePlaylist call rejects it and
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = (
						!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					// the service was stopped
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before building, so a CANCEL arriving on the main
						// thread can stop it; the new playlist keeps the old ID and name, and
						// author, image URL, description and link are copied over.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							newPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel during addTracks or build discards the result
				// and reports CANCELLED_EXPANDING with the old ID.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// the request was cancelled before or during playlist expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					// Update the AudioService with the playlist
					setStatus(PlaylistStatus.EXPANDED);
            		// The AudioService receives the expanded playlist, which also becomes
            		// currentPlaylist.
            		AudioService.onPlaylistExpanded(newPlaylist);

            		// Broadcast the expanded playlist
					Intent intentBroadcast;
                	if (newPlaylist != null) {
						intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers read the
						// expanded playlist.
						currentPlaylist = newPlaylist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(intentBroadcast);
					}
					// Saving comes after the broadcast, so receivers get EXPANDED before SAVED or
					// the save error.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the shared playlist; savePlaylist reports ERROR_SAVING for a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets CANCEL reach a load or
		// expand already under way on the worker thread. Every intent, CANCEL included, is still
		// passed to super and queued, and onHandleIntent then ignores CANCEL.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Stop any running load, save or expand operation
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels a builder that is running or
				// pending, and a loader too unless a save is under way.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
