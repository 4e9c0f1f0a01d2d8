/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a file through PlaylistLoader,
 * rejects it when it is older than the requested max age, and publishes it. An EXPAND rebuilds the
 * current playlist with tracks from four string-array resources and can then save the result; a
 * SAVE writes the current playlist to a named file. The static currentPlaylist is the hand-off
 * between jobs: a successful load or expand sets it, and later expand or save jobs read it. Each
 * setStatus call is also committed to SharedPreferences, so the static status helpers can report
 * progress to other components.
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

public class Podcast21918_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.";
	/**
	 * Both putStatus and readStatus open preferences under this name, so the two must stay
	 * identical for status queries to see what the service wrote.
	 */
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager";
	// Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.";
	
	/**
	 * Serves three roles: the file to load, the file to save to after an expand, and the file a
	 * SAVE writes.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These four extras carry resource ids of string arrays and are read with a default of 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Intercepted in onStartCommand on the main thread, so it can reach a job that is already
	 * running on the worker thread.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	// Broadcast actions
	/* package */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/* package */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/* package */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/* package */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/* package */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";    

	/**
	 * Static, so it outlives a single service instance; the loaded and expanded broadcasts and
	 * setCurrentPlaylist write it, and the expand and save jobs read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status, used for EXTRA_STATUS in the broadcasts and by onDestroy;
	 * the persisted copy is what the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast21918_PlaylistManager() {
		super("Podcast21918_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, so it works from any component with a context even when the
	 * service is not running, and it may reflect a status left by an earlier run.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 accepts a file of any age; an intent without this extra gets the one-day
	 * default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast21918_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist or null, and on null the status tells why: ERROR_LOADING, STALE or
	 * NOT_FOUND, or still LOADING when the loader was cancelled, which the caller then turns into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long playlistMaxAge) {
		
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return result;
		}
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		try {
			// The time is taken before load, so the file age is measured from when loading began
			// and not after it finishes.
			long now = System.currentTimeMillis();
			playlistFile.load(this, playlistFileName);
			if (playlistFile.isCancelled() == true
			|| playlistFile.hasFailed() == true) {
				if (playlistFile.hasFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			
			// A max age of zero or less accepts files of any age
			long fileAge = now - playlistFile.timestamp;
			// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is
			// STALE; a timestamp ahead of the clock gives a negative age and is STALE too.
			if (playlistMaxAge > 0
			&& (fileAge < 0 || fileAge > playlistMaxAge)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = playlistFile.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService gets the playlist here, before the caller sends the loaded broadcast.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// UNKNOWN marks that no exception was caught, so statuses already set inside the try block
		// are not overwritten.
		if (errorStatus != PlaylistStatus.UNKNOWN) {
			setStatus(errorStatus);
		}
		
		return result;
		
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and falls through to
	 * ERROR_SAVING with an error broadcast; only a successful save returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String saveFile) {

		if (playlist != null
			&& saveFile != null
			&& !"".equals(saveFile)) {

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, saveFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// saveFile may be null here; broadcastError leaves null values out of the intent.
		broadcastError(saveFile, null);
		
	}
	
	
	/**
	 * Gives UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	
	}
	
	/**
	 * Keeps both copies in step: the field feeds the broadcasts and onDestroy, and the preference
	 * feeds the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		putStatus("STATUS", status);

	}
	
	private void putStatus(String key, PlaylistStatus enumValue) {
		
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {

			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
		
				edit.putString(key, enumValue.name());
		
				// commit writes synchronously and blocks the worker thread until the value is
				// stored.
				edit.commit();
			}
		}

	}

	// =====================
	// ==== Broadcasts =====
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {

		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Sending this broadcast also makes the playlist current for later EXPAND and SAVE
			// jobs; a null playlist sends nothing and leaves the current one unchanged.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers call setStatus before this method.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	// =================
	// ==== Service ====
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before the
		// first broadcast; LocalBroadcastManager delivers only inside this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish; for any other status, a
		// pending or running loader is marked CANCELLED.
		boolean stopping = this.status != PlaylistStatus.SAVING;
		if (stopping && playlistFile != null) {
			if (playlistFile.isPending()
			|| playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending()
			|| expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 1000 * 3600 * 24 = 86,400,000 ms, one day, applies only when the
			// extra is missing.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 3600 * 24);
			
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			
			Playlist result = loadPlaylist(playlistFileName, maxAge);
			
			// Cancellation is checked before the result, so a cancel wins even if a playlist came
			// back; an expander left from an earlier expand in this instance is checked as well.
			if (cancelled
			|| (playlistFile != null && playlistFile.isCancelled() == true)
			|| (expander != null && expander.isCancelled() == true)) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);

			} else if (result == null) {
			
				// loadPlaylist has already set the status, so this broadcast carries the reason.
				broadcastPlaylistNotLoaded(playlistFileName);
			
			} else {
				
				broadcastPlaylistLoaded(result, playlistFileName);
			
			}

		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist result = null;			
			String playlistId = null;
			
			// The static is copied to a local, so the whole job works on one playlist even if
			// currentPlaylist changes meanwhile.
			Playlist tracks = currentPlaylist;
			if (tracks != null) {
				playlistId = tracks.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each id defaults to 0 when absent, so all four extras must be supplied for
			// getStringArray to find the arrays.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String saveFile = intent.getStringExtra(EXTRA_FILENAME);
			boolean autoSave = false;
			// When the extra is absent, saveFile is null and this test still passes; savePlaylist
			// then rejects the null name with ERROR_SAVING.
			if (!"".equals(saveFile)) {
				autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else if (tracks != null) {

				Resources res = getResources();
				if (res != null) {

					// The builder takes the id and name of the current playlist, so the expanded
					// result keeps that identity.
					expander = new Playlist.PlaylistBuilder(tracks.id, tracks.name);
					
					if (expander != null) {
						
						String[] files = res.getStringArray(filesResId);
						String[] names = res.getStringArray(namesResId);
						String[] descr = res.getStringArray(descrResId);
						String[] types = res.getStringArray(typeResId);
						
						// Carries the title, author and modes over so the expanded playlist resumes
						// where the loaded one was.
						expander.title = tracks.title;
						expander.repeatMode = tracks.repeatMode;
						expander.shuffleMode = tracks.shuffleMode;
						expander.author = tracks.author;

						result = expander.addTracks(files, names, descr, types).build();
					}
				}
			}
			// A cancelled expander outranks any result it produced.
			if (expander != null && expander.isCancelled() == true) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

			} else if (result != null) {
				
				// The order is status, AudioService, then the broadcast, which makes the result
				// current; an optional save follows, and its status replaces EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded result.
				AudioService.onPlaylistExpanded(result);
				broadcastPlaylistExpanded(result);
				
				if (autoSave) {
					savePlaylist(result, saveFile);
				}
				
			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			
		} else if (ACTION_SAVE.equals(action)) {
			
			// Set here as well because savePlaylist sets SAVING only when its arguments are valid.
			setStatus(PlaylistStatus.SAVING);
			
			// With no current playlist, savePlaylist ends in ERROR_SAVING and an error broadcast.
			Playlist playlist = currentPlaylist;
			
			String saveFile = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, saveFile);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
		
		return;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before IntentService queues the intent, which
		// lets a cancel flag a job running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and gets queued, but
				// onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
