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
 * This class manages loading, saving and expanding playlists in the background.
 * Managing of such tasks is done in an <code>IntentService</code> so the tasks can be run in another thread.
 */
public class Podcast21767_PlaylistManager extends IntentService {

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * LocalBroadcastManager to send result Intents out.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * PlaylistLoader to load playlist from storage. Also used to save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * PlaylistBuilder used to expand the current playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Flag to indicate any tasks have been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Current status of the manager as being unknown, loading, expanding, etc
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Podcast21767_PlaylistManager() {
		super("Podcast21767_PlaylistManager");
	}

	/**
	 * Create an Intent with the 'load playlist' action. The Intent will have default (max age) attributes set.
	 *
	 * @param context  to create the Intent over.
	 * @param filename to load the playlist from.
	 * @return the Intent.
	 * @see #ACTION_LOAD
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action alone selects the branch in onHandleIntent; a max age of 0 means the file is
		// used however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21767_PlaylistManager.class);
		// Supply filename to load from and return requested.
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set max age to 'forever'
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Load the playlist from file.
	 * A file older than the given maximum age is not used.
	 *
	 * @param filename   file name to load from.
	 * @param maxAgeMsec maximum age in msec of file for it to still be used; 0 or less means no limit.
	 * @return <code>Playlist</code> loaded from the file
	 * or <code>null</code> if the file is too old or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsec) {
		// Status is set here only for stale, fresh, missing, unreadable or failed files; a
		// cancelled read leaves the caller's LOADING status for it to resolve.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();

				// Read the playlist file.
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check if the loaded file is recent enough to use.
					long age = now - playlistLoader.timestamp;
					// Age is measured from before the read; a negative age means the file time is
					// ahead of the clock and is treated as stale too. Example: max age 86400000
					// and a file 90000000 msec old gives STALE and a null result.
					if (maxAgeMsec > 0 && (age < 0 || age > maxAgeMsec)) {
						// File is too old to use.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told only about a playlist that passed the age
						// check; stale, missing or unreadable files return null without notifying
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns current status of the manager.
	 *
	 * @param context  context to get status from
	 * @return <code>PlaylistStatus</code> of the manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Status is read back from shared preferences rather than the field, so callers see the
		// last state committed by any instance of the service.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return whether or not the intent service is busy expanding a playlist.
	 *
	 * @param context context to get manager state from.
	 * @return indication of busyness.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether or not the intent service is busy loading or expanding a playlist.
	 *
	 * @param context context to get manager state from.
	 * @return indication of busyness.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether or not the intent service is busy saving or expanding a playlist.
	 *
	 * @param context context to get manager state from.
	 * @return indication of busyness.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here, on the calling thread, because onHandleIntent runs requests one
		// at a time and would not see it until the current request finished.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// Setting the loader state directly lets a running load notice cancellation;
					// the flag stays set for the rest of this service instance.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; only loads and
		// expansions are cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			// If the playlist loader is still busy then set flag so loading stops.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel a running expansion, if any.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle a request on the worker thread. Each intent is essentially a request.
	 * Requests are "LOAD", "EXPAND", "SAVE" or "CANCEL".
	 *
	 * @param intent to start up the service for the request. Action, categories and attributes specify the request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get detail required to load from declared file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Report a cancelled load as an error.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							// Broadcast success.
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// Broadcast failure
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once so the whole expansion works on the same base
				// playlist even if another thread replaces it.
				Playlist basePlaylist = currentPlaylist;
				if (null != basePlaylist) {
					String playlistId = basePlaylist.id;
					Playlist expandedPlaylist = null;
					boolean doSaveAfterExpanding;
					String[] files = null, titles = null, descriptions = null, trackTypes = null;
					String filename;
					// Get remaining details needed to expand playlist.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename leaves the extra in
					// charge, and savePlaylist then reports ERROR_SAVING.
					doSaveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (null != basePlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// Create an expander to expand the new Playlist.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (null != expander) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);

								// Set the base playlist data into the expander in preparation of the expansion.
								expander.title = basePlaylist.title;
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;

								// Expand the playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							// Broadcast success.
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}

						// Save expanded playlist if requested.
						if (doSaveAfterExpanding) {
							// Saving happens on this worker thread right after expansion, so the
							// status passes from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Broadcast failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Playlist to save and any detail needed to save it.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Each change is committed synchronously so the static status queries see it at once.
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus objectToSave) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, objectToSave.name());
				editor.commit();
			}
		}
	}

	/**
	 * Saving of playlist to file.
	 *
	 * @param playlist playlist to save.
	 * @param filename file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by the save loader, so a later cancel or destroy acts
			// on this one.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Broadcast the "Playlist saved" broadcast.
	 *
	 * @param filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Broadcast the "error" broadcast.
	 *
	 * @param filename   of the playlist if concerned with playlist file. Null if not applicable.
	 * @param playlistId of the playlist if concerned with playlist expansion. Null if not applicable.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the failure cause from the status extra; filename and playlist id are
		// added only when given.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Default maximum age of a playlist file when the load request gives none: one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Name of the shared preferences that hold the manager status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager";
	/**
	 * Shared preferences key of the manager status.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Prefix of the component action strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.";
	/**
	 * Prefix of the intent extra keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.";
	/**
	 * Action to start intent service to load a playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action to start intent service to expand a playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action to start intent service to save a playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action to start intent service to cancel work on a playlist.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Action indicating playlist has been loaded into current playlist.
	 */
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Action indicating playlist has not been loaded into current playlist.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action indicating playlist has been saved.
	 */
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Action indicating playlist has been expanded into current playlist.
	 */
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action indicating an error condition occurred.
	 */
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Key for intent extra value of filename to save or load playlist to or from.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Key for intent extra value of integer resource ID for file names array
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * Key for intent extra value of integer resource ID for titles array
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * Key for intent extra value of integer resource ID for descriptions array
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Key for intent extra value of integer resource ID for track types array
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Key for intent extra value indicating whether a playlist should be saved after being expanded.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key for intent extra value giving maximum age in msec of a playlist file that may still be used.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Key for intent extra value indicating current status of the playlist manager.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Key for intent extra value indicating playlist last loaded or expanded via manager intent.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
}
