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
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread; CANCEL is acted on in
 * onStartCommand so it takes effect while a job is still running. Status goes both to a field and
 * to preferences so other components can read it.
 */
public class Podcast19611_PlaylistManager extends IntentService {

	// Status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist.
	private volatile Playlist.PlaylistLoader playlistLoader;				/* Loader currently used by loadPlaylist() and savePlaylist() */
	private volatile Playlist.PlaylistBuilder playlistExpander;			/* Builder used by expandPlaylist() */
	/**
	 * Static so the playlist survives between service instances; EXPAND and SAVE work on whatever
	 * LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;

	// Cancel.
	private volatile boolean cancelled;

	// Broadcast.
	private LocalBroadcastManager broadcastManager;

	public Podcast19611_PlaylistManager() {
		super("Podcast19611_PlaylistManager");
	}

	// Preferences file holding the status.
	private static final String PREFERENCES_FILE = "com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager";

	// Default playlist expiry (1 day default).
	private static final long DEFAULT_PLAYLIST_EXPIRY_MILLISECS = 60 * 60 * 24 * 1000;

	// Prefix for all other actions.
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.";
	}

	// Actions.
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Build an intent to start the LOAD action.  The playlist file name should be provided.
	// A max age of 0 disables the staleness check.
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19611_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// buildLoadIntent always puts 0, so the one-day default is never applied to intents built
		// here.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	// Extras.
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";				/* Used as input for LOAD and SAVE. */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	/* Used as input for LOAD */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";		/* Used as input for EXPAND */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";		/* Used as input for EXPAND */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";	/* Used as input for EXPAND */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	/* Used as input for EXPAND */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; /* Used as input for EXPAND */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";				/* Used as output */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";					/* Used as output */

	// Broadcast action prefix.
	static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";

	// Broadcast actions and extras.
	static final String BROADCAST_LOAD_COMPLETED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";	/* Used to broadcast successful playlist load */
	static final String BROADCAST_LOAD_FAILED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";	/* Used to broadcast playlist load fail */
	static final String BROADCAST_EXPAND_COMPLETED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";	/* Used to broadcast successful playlist expand */
	static final String BROADCAST_SAVE_COMPLETED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";	/* Used to broadcast successful playlist save */
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";		/* Used for any errors */

	// Return the last retrieved status.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Tells whether a playlist is being expanded, based on the stored status.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	// Tells you whether loading or expanding is in progress, based on the stored status.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// Tells whether the playlist has been saved, based on the stored status.
	static boolean isSaved(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.SAVED);
	}

	// Tells you whether saving or expanding is in progress, based on the stored status.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading when service is destroyed, unless it is saving.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || 
				playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Trying to stop immediately.
		}

		// Stop expanding.
		if ((playlistExpander != null) && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRY_MILLISECS);
				if ((playlistFilename != null) && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// A cancel from onStartCommand may arrive mid-load; any of these three flags
					// turns the result into CANCELLED_LOADING even if a playlist came back.
					if (!cancelled &&
							((playlistLoader == null) || !playlistLoader.isCancelled()) &&
							((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Send a broadcast message to the UI with the file name and playlist ID.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOAD_COMPLETED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store local copy of current playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else { //error
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOAD_FAILED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is the one loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else { //error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Store the playlist ID of the playlist being expanded so it can be passed through the broadcast.
				String playlistId = null;
				Playlist playlist = null;
				// Local version of currentPlaylist.
				Playlist localPlaylist = currentPlaylist;
				if (localPlaylist != null) {
					playlistId = localPlaylist.id;
				} else { //error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the resource IDs and file name from the intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean doSave = (!"".equals(saveFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localPlaylist.id);
					return;
				} else if (localPlaylist != null) {
					playlist = expandPlaylist(localPlaylist, filesResId, titlesResId, descriptionsResId,
							trackTypesResId);
				}
				// Checked after expanding, because the expander may have been cancelled while
				// applyFilters ran.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Inform AudioService of the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Send a broadcast message to the UI with the playlist ID.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPAND_COMPLETED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store local copy of current playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Save persistently if requested.
					if (doSave) {
						savePlaylist(playlist, saveFilename);
					}
				}  else { //error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Save the local copy of the current playlist.
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	// Save the playlist.
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy and CANCEL can reach the save in progress;
			// onDestroy skips it while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				// Handle error.
				e.printStackTrace();
			}
		}
		//error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set before stopSelf so the job running in onHandleIntent sees it on its next
				// check; the flag is never reset within this instance.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Trying to stop immediately.
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Forwarded even for CANCEL, so the cancel intent is still queued; onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Create the playlist loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Snapshot the time.
				final long loadTime = System.currentTimeMillis();
				// Load the playlist file.
				playlistLoader.load(this, playlistFileName);
				// When cancelled or failed, null is returned; a failed load sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Calculate the age of the loaded playlist.
					final long playlistAgeMillisecs = loadTime - playlistLoader.timestamp;
					// A max age of 0 or less means the playlist never gets stale.
					if ((maxAgeMillisecs <= 0) || 
							((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
						playlist = playlistLoader.readPlaylist(this);
						// The playlist is fresh.
						setStatus(PlaylistStatus.FRESH);
						// Inform AudioService of the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Handle error.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Copies title, image, description and author unchanged and rebuilds only the track list
	 * through the four filter arrays.
	 */
	private Playlist expandPlaylist(Playlist inPlaylist, int filesResId, int titlesResId, 
			int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;
		// Fetch string resource filter arrays.
		Resources resources = getResources();
		if (resources != null) {
			// Create the playlist builder.
			playlistExpander = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.name);
			if (playlistExpander != null) {
				// A resource id of 0 (the default when an extra is missing) makes getStringArray
				// throw.
				final String[] fileFilters = resources.getStringArray(filesResId);
				final String[] titleFilters = resources.getStringArray(titlesResId);
				final String[] descriptionFilters = resources.getStringArray(descriptionsResId);
				final String[] trackTypeFilters = resources.getStringArray(trackTypesResId);
				// Pass non-expanded info to new builder.
				playlistExpander.title = inPlaylist.title;
				playlistExpander.imageUrl = inPlaylist.imageUrl;
				playlistExpander.description = inPlaylist.description;
				playlistExpander.author = inPlaylist.author;
				// Expand the playlist with the given filters.
				playlist = playlistExpander.addTracks(fileFilters, titleFilters, descriptionFilters, 
						trackTypeFilters).build();
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Mark status in Preferences.
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		// Mark status in Preferences.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}				
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read EXTRA_STATUS to tell apart the kind of failure or cancel.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVE_COMPLETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Set the cached playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Return cached playlist, if any.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
