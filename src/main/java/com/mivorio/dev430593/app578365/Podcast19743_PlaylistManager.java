/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND rebuilds the shared current playlist with extra tracks taken from string-array
 * resources, and ACTION_SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers without binding. Results go out as local broadcasts
 * carrying the filename, playlist id or status, and successful loads and expansions are also
 * handed to AudioService. ACTION_CANCEL is handled in onStartCommand on the main thread, setting
 * flags the worker checks after each step.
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

public class Podcast19743_PlaylistManager extends IntentService {
	// Actions this IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of the SharedPreferences file that holds the status, and the base returned by
	 * getActionPrefix.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager";

	// status
	private static final String STATUS = "STATUS";
	/**
	 * In-memory copy of the last status; volatile because the worker thread sets it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Current loader, used for both loading and saving; replaced on each call and marked CANCELLED
	 * from the main thread by onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; EXPAND and
	 * SAVE both work from it, and callers can seed it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by ACTION_CANCEL and never cleared, so for the rest of this instance later LOAD and
	 * EXPAND requests end as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast19743_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Podcast19743_PlaylistManager");
		// Only the field starts as UNKNOWN; the persisted status keeps its old value until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Convenience method for creating an intent to load a playlist file
	 * @param context activity or application context
	 * @param filename file containing a playlist
	 * @return intent that can be passed to startService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Convenience method for loading a playlist file
	 * @param filename playlist filename
	 * @param maxAgeMillis maximum age of file; an older file is treated as stale
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before load so the age is measured from when the request began, not from
				// when the read finished.
				final long before = System.currentTimeMillis();
				fileHandler.load(this, filename);
				// If the loader was cancelled without failing, no status is set here and null is
				// returned; onHandleIntent then reports the cancellation.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					final long age = before - fileHandler.timestamp;
					// Example: maxAgeMillis 86400000 and a file stamped 90000000 ms before the
					// start give age 90000000 > max, so STALE and null. A negative age, from a
					// timestamp later than the start, is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileHandler.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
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
	 * Method to retrieve status of handler without binding to the
	 * service.
	 * @param context
	 * @return PlaylistManager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file saveStatus writes; valueOf works because only enum names
		// are stored under this key.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				String statusCode = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusCode);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		// For example "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager." matches the
		// start of the action and broadcast names above.
		return PLAYLIST_MANAGER + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to file
	 * @param playlist playlist to be persisted
	 * @param filename file to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING; in
		// ACTION_EXPAND this is where a null filename with save-after-expanding set ends up.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(playlist);
		if (fileHandler != null) {
			try {
				// The loader built around the playlist stays in fileHandler, and onDestroy leaves
				// it running while the status is SAVING.
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted copy stay in step;
	 * callers must set the status before broadcastError, which reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		 Intent localIntent = new Intent();
		 localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	     // Puts filename in the extended data
		 localIntent.putExtra(EXTRA_FILENAME, filename);
	     // Broadcasts the Intent to notify receivers it's ready
	     broadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, status.name());
				// commit blocks until the value is written; setStatus is only called from
				// onHandleIntent, on the worker thread.
				sharedPreferencesEditor.commit();
			}	
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
	 * when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String existingPlaylistId) {
		 Intent localIntent = new Intent();
		 localIntent.setAction(BROADCAST_ERROR);
		 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	     // Puts status in the extended data
		 localIntent.putExtra(EXTRA_STATUS, status.name());
	     // Puts file in the extended data
		 if (filename != null) {
			 localIntent.putExtra(EXTRA_FILENAME, filename);
		 }
		 if (existingPlaylistId != null) {
			 localIntent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
		 }
	     // Broadcasts the Intent to notify receivers
	     broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if not saving, cancel any loading in progress
		if (status != PlaylistStatus.SAVING 
				&& fileHandler != null
				&& (fileHandler.isRunning() || fileHandler.isPending())) {
			// A save is not interrupted; any other running or pending loader is marked CANCELLED
			// directly.
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before the filename is checked, so an empty request shows
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86400000 ms) are treated as stale;
				// createLoadIntent passes 0 to disable this.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// in case loading cancelled...
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							 Intent localIntent = new Intent();
							 localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 // Stored before sending so receivers that call getCurrentPlaylist see
							 // the new playlist.
							 currentPlaylist = playlist;
						     // Puts filename and playlist id in the extended data
							 localIntent.putExtra(EXTRA_FILENAME, filename);
							 localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						     // Broadcasts the Intent to notify receivers it's ready
						     broadcastManager.sendBroadcast(localIntent);
						}
					}
					else {
						// notify failed loading
						 Intent localIntent = new Intent();
						 localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					     // Puts error status in the extended data
						 localIntent.putExtra(EXTRA_STATUS, status.name());
						 localIntent.putExtra(EXTRA_FILENAME, filename);
					     // Broadcasts the Intent to notify receivers
					     broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion works from one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist existing = currentPlaylist;
                if (existing != null) {
	                final String existingPlaylistId = existing.id;
	                Playlist playlist = null;
					// Callers must supply all four array resource ids; a missing one reads as 0.
					// The four arrays are passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off here; a null filename still passes,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing.id);
						return;
					}
					else if (existing != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the existing id and name, and below its author,
							// image URL, description and link are carried over as well.
							expander = new Playlist.PlaylistBuilder(existing.id, existing.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = existing.author;
								expander.imageUrl = existing.imageUrl;
								expander.description = existing.description;
								expander.link = existing.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// in case expanding cancelled...
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
					else if (playlist != null) {
						// Order: status EXPANDED, AudioService, broadcast, then the optional save,
						// which moves the status on to SAVING and then SAVED or ERROR_SAVING and
						// sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						// broadcast new playlist intent
						if (playlist != null) {
							 Intent localIntent = new Intent();
							 localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 currentPlaylist = playlist;
						     // Puts playlist id in the extended data
							 localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						     // Broadcasts the Intent to notify receivers it's ready
						     broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
                final Playlist existing = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(existing, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, before the worker reaches it,
			// so a load or expand in progress sees these flags.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onHandleIntent does nothing for the cancel intent
				// itself.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
