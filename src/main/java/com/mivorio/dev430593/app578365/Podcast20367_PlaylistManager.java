/*
 * An IntentService that runs load, save and expand requests one at a time on its worker thread and
 * reports each outcome with local broadcasts. The result is kept in a static current playlist,
 * which save and expand also read. Every step records a PlaylistStatus in private shared
 * preferences, so other components can query it through the static helpers without binding. Cancel
 * requests are caught in onStartCommand on the main thread. There a volatile flag is set and the
 * active loader or builder is marked cancelled, and onHandleIntent checks for this after the work
 * returns.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * results with local broadcasts.
 */

public class Podcast20367_PlaylistManager extends IntentService {

	/** Loads the indicated playlist in the background. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Saves the current playlist in the background. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Expands the currently loaded playlist. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Cancels loading or expanding. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Extras use a prefix without the podcast part. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.";

	/**
	 * Extra keys; the filename travels with load, save and expand requests and with most result
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; each one
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * A load treats 0 or a negative value as no age limit; when absent, onHandleIntent uses one
	 * day (24*60*60*1000 = 86400000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	

	/**
	 * Status is stored under this preferences name so the static getStatus can read it from any
	 * context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the static accessors and every service instance share it; replaced by the loaded
	 * and expanded broadcasts and by setCurrentPlaylist, read by save and expand.
	 */
	private static Playlist currentPlaylist = null;
			
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the loader
	 * cancelled while the worker thread is using it.
	 */
	volatile private Playlist.PlaylistLoader playlistFile;
	/** The current status. */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Whether this has been cancelled. */
	volatile private boolean cancelled;
	/** For sending LocalBroadcasts. */
	private LocalBroadcastManager broadcaster;
	/** Expands the current playlist. */
	volatile private Playlist.PlaylistBuilder expander;

	         
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Podcast20367_PlaylistManager() {
		super("Podcast20367_PlaylistManager");
	}

    /**
     * Max age 0 turns off the age check, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20367_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}   
	
	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Updates the field and commits the value to preferences, so getStatus elsewhere sees it once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper service) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = service.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	static boolean isLoading (ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
    
	static boolean isExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return (status == PlaylistStatus.EXPANDING);
	}
    
	static boolean isSavingOrExpanding(ContextWrapper contexWrapper) {
		PlaylistStatus status = getStatus(contexWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Ends with a dot, so ACTION_LOAD becomes "...PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager" + '.';
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because IntentService calls onCreate before any onHandleIntent, which needs
		// the broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work still running on the worker thread; the cancel intent is still passed to super and
		// reaches onHandleIntent, where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress can finish writing; the
		// builder is cancelled in any state if pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.isPending()) || (playlistFile.isRunning())) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker thread takes one intent at a time, so load, save and expand never overlap one
		// another.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);		
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns because a cancel only marks the loader or
					// builder; any one of the three signals counts.
					if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) 
							|| ((expander != null) && (expander.isCancelled()))) {
						/** Loading was cancelled. */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING,
						// which the not-loaded broadcast passes on.
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports an error if the current playlist is null or the filename is
				// null or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {		
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a later setCurrentPlaylist cannot swap the playlist during
				// expansion.
				final Playlist tempPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (tempPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so error broadcasts can name the playlist being expanded.
					String playlistId = tempPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when the flag is set.
					final boolean saveAfter = (!"".equals(filename)) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expanding started stops here, before anything
					// is built.
					if (cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);	
						return;
					} else if (tempPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel can reach it through
							// expander.cancel().
							expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);
							if (expander != null) {
								// The builder copies title, author, description and image from the
								// current playlist, so only the tracks come from these four
								// resource arrays.
								final String files[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.title = tempPlaylist.title;
								expander.author = tempPlaylist.author;
								expander.description = tempPlaylist.description;
								expander.imageUrl = tempPlaylist.imageUrl;
								Playlist unwrappedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								newPlaylist = unwrappedPlaylist;
							}
						} 					
					} 
					
					// Checked after build because the builder is cancelled from the main thread
					// while addTracks runs.
					if ((expander != null) && (expander.isCancelled())) {
						/** Expanding was cancelled. */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service, listeners and currentPlaylist all get the expanded copy.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfter) {
							// Saving follows the broadcast, so listeners get the expanded playlist
							// even if saving fails; status then moves from EXPANDED to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so a receiver calling getCurrentPlaylist gets the expanded
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);			
		}
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so a receiver calling getCurrentPlaylist gets the loaded
			// playlist.
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcaster.sendBroadcast(intent);			
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, such as STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);			
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// A new loader each call replaces the field, so a cancel always targets the current load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Age is measured from the start of loading, so time spent reading the file does
				// not count against the limit.
				final long startedMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
					// With a max age of 86400000 and a file stamped two hours before the start,
					// ageMillis is 7200000 and the playlist is read; a future timestamp gives a
					// negative age, which counts as stale unless the max age is 0 or less.
					final long ageMillis = startedMillis - playlistFile.timestamp;
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is read and passed to AudioService; a stale one
						// leaves the result null.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}			
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips writing and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED is set before broadcasting, so receivers that call getStatus see it.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(filename);					
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		// An IOException leaves saved false, giving ERROR_SAVING and an error broadcast with the
		// filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);			
	}

	/**
	 * commit writes the preference synchronously on the calling worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

}
