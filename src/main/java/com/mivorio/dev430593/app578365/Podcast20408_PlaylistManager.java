/*
 * Runs playlist requests one at a time on the service's worker thread: loading from a file with an
 * age limit, expanding the current playlist with tracks from string-array resources, and saving to
 * a file, then reports each outcome as a local broadcast. Requests arrive as intents whose action
 * picks the branch in onHandleIntent(). Each step is recorded by setStatus(), both in a volatile
 * field and in private shared preferences, so the static query methods can read progress from any
 * context. The loaded or expanded playlist is kept in a static field shared with callers through
 * getCurrentPlaylist() and setCurrentPlaylist(). A cancel request is taken in onStartCommand() on
 * the calling thread and marks the active loader or builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists and broadcasts the results locally.
 */
public class Podcast20408_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets every action and broadcast name be built by appending a suffix, and
	 * PREFS_NAME is this value with the dot removed.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.";
	
	// Intent Actions consumed.
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";

	// Extra intent data fields.
	private static final String EXTRA_PREFIX = 
		"com.mivorio.dev430593.app578365.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Actions broadcast.
	private static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";
	
	// Shared Preference name and keys.
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance and is the playlist that EXPAND and SAVE act
	 * on; it is replaced whenever a load or expansion is broadcast.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand() and onDestroy() read these fields on the main thread while
	 * onHandleIntent() writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for both loading and saving, since savePlaylist() also assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist(), so the file is used however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast20408_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast20408_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service
	 * instance; with no stored value it returns UNKNOWN, and the stored string is always written
	 * with name(), so valueOf() can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus curStatus = getStatus(context);
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus curStatus = getStatus(context);
		return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
	}

	public Podcast20408_PlaylistManager() {
		super("Podcast20408_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If playlist data still being loaded cancel loading.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than in onHandleIntent() so that it
		// takes effect while another request is still being processed.
		if (intent != null) {
			final String actionStr = intent.getAction();
			if (ACTION_CANCEL.equals(actionStr)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionStr = intent.getAction();
			if (ACTION_LOAD.equals(actionStr)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel that arrives mid-load turns even
					// a loaded playlist into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoadedPlaylist(filename, playlist);
						} else {
							// Reached when the load produced no playlist; the status extra tells
							// why, e.g. STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
							// loader stopped without failing.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(actionStr)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist curPlaylist = currentPlaylist;
				if (curPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String curPlaylistId = curPlaylist.id;
					// Each resource id defaults to 0, which is not a valid resource, so
					// getStringArray() below throws unless the caller supplies all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one passes this test and then
					// makes savePlaylist() report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savedFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					
					// First check if we've been cancelled in the meantime.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before the resource arrays are read, so a
							// CANCEL arriving from now on can reach the builder.
							expander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.name);
							if (expander != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descsArray = res.getStringArray(descsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// The builder inherits the link, cover, author and title of the loaded
								// playlist.
								final Playlist.PlaylistBuilder builder = expander;
								builder.link = curPlaylist.link;
								builder.imageUrl = curPlaylist.imageUrl;
								builder.title = curPlaylist.title;
								builder.author = curPlaylist.author;
								playlist = builder.
									addTracks(filesArray, titlesArray, descsArray, trackTypesArray).
									build();
							}
						}
					}
					// Check for expansion cancellation.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The player is told about the expanded playlist before listeners
							// receive it.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpandedPlaylist(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, savedFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, curPlaylistId);
						}
					}
				}
				
			} else if (ACTION_SAVE.equals(actionStr)) {
				// Saves whatever currentPlaylist holds now; with none, savePlaylist() reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(actionStr)) {
				// Handled via onStartCommand().
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other path returns
	 * null after setting a status that explains it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent loading does not count towards the data's
				// age.
				final long curTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { 
					final long ageOfPlaylistData = curTime - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms before curTime
					// the data is STALE; a timestamp later than curTime gives a negative age and
					// is also STALE.
					if (maxAge <= 0 || (ageOfPlaylistData >= 0 && ageOfPlaylistData <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Stores the playlist as current before sending, so a receiver that calls getCurrentPlaylist()
	 * sees the new one.
	 */
	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The current status always goes along as the reason; the filename and id extras are left out
	 * when null, so receivers can tell which request failed.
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
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and writes
	 * nothing.
	 */
	private void savePlaylist(Playlist playlist, String savedFileName) {
		if (playlist == null || savedFileName == null || "".equals(savedFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader, which holds the save logic; this replaces any loader
		// left from an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, savedFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(savedFileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(savedFileName, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String savedFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field serves this instance's own checks and broadcasts, and the preference serves
	 * getStatus() callers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPreference(PREF_STATUS, newStatus);
	}
	
	private void putStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before setStatus()
				// returns and the next step starts.
				editor.commit();
			}
		}
	}

}
