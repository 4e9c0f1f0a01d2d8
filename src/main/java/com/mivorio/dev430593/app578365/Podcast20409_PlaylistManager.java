/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, announcing each outcome as a local broadcast. Every step records a status both in
 * a volatile field and in private shared preferences, so other components can ask through the
 * static getters whether work is under way. A successful load or expand replaces the static
 * loadedPlaylist, and the expand and save requests read it afterwards, so expanding or saving
 * needs an earlier load. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the current loader and expander; the worker checks those flags once its step returns.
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

public class Podcast20409_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev430593.app578365.Podcast20409.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared with other components through getLoadedPlaylist and setLoadedPlaylist; load and
	 * expand success replace it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * handleLoadFailure and broadcastError read this field, so each caller sets the status before
	 * sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the worker objects of the running request so onStartCommand and onDestroy can cancel
	 * them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public Podcast20409_PlaylistManager() {
		super("Podcast20409_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any readable file counts as
	 * fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20409_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on stale, missing, failed or cancelled reads; the status set here tells those
	 * cases apart, and a cancelled read leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so age runs from the file's timestamp to the
				// start of this load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && (!loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: maxAgeMillis 86400000 and a timestamp 2 hours old gives age
					// 7200000, which is fresh; a timestamp in the future gives a negative age,
					// which is stale.
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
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
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Reads preferences instead of the service field, so it works from any component even when no
	 * service instance exists; the strings are enum names written by saveStatusPref, so valueOf
	 * maps them back, and a missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(pref.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to the ERROR_SAVING path at the end.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// While the status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory status and the stored one in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so another component calling getStatus sees the new
				// value before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which step failed, e.g. ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; onHandleIntent only runs after onCreate, so it is set
		// by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so an empty name shows
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// A cancel can leave loadPlaylist returning null with status LOADING, so this
					// check runs before null is treated as a load failure; it reads the
					// service-wide flag and both worker objects.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Broadcast the loaded playlist
						handleLoadSuccess(filename, playlist);
					}
					else {
						handleLoadFailure(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Without an earlier load the source is null and the request ends as
				// ERROR_EXPANDING with a null playlist id.
				Playlist source = Podcast20409_PlaylistManager.loadedPlaylist;
				String sourcePlaylistId = null;
				if (source != null) {
					sourcePlaylistId = source.id;
					int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing one is rejected later by
					// savePlaylist.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Covers a cancel that arrived before the build started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								// The tracks come from four string-array resources whose ids are
								// passed as extras, one array each for files, titles, descriptions
								// and track types.
								String[] files = resources.getStringArray(resFiles);
								String[] titles = resources.getStringArray(resTitles);
								String[] descriptions = resources.getStringArray(resDescriptions);
								String[] trackTypes = resources.getStringArray(resTrackTypes);
								Playlist.PlaylistBuilder builder = expander;
								// Only the tracks come from resources; id, name and this metadata
								// are copied from the source.
								builder.author = source.author;
								builder.imageUrl = source.imageUrl;
								builder.description = source.description;
								builder.link = source.link;
								playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancel during the build throws the result away, so loadedPlaylist keeps
					// the source playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					
					if (playlist != null) {
						handleExpandSuccess(source, playlist);
						// The save runs after the EXPANDED broadcast and writes the new playlist,
						// so its outcome arrives as a second broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						handleExpandFailure(sourcePlaylistId);
					}
				}
				else {
					handleExpandFailure(sourcePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void handleExpandFailure(String sourcePlaylistId)
	{
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, sourcePlaylistId);
	}

	private void handleExpandSuccess(Playlist source, Playlist playlist)
	{
		setStatus(PlaylistStatus.EXPANDED);
		
		// AudioService is told first, and loadedPlaylist is replaced before sending, so receivers
		// calling getLoadedPlaylist get the expanded playlist.
		AudioService.onPlaylistExpanded(playlist);
		
		// Broadcast the expanded playlist
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast20409_PlaylistManager.loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handleLoadFailure(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void handleLoadSuccess(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The broadcast carries only the filename and id; receivers fetch the playlist itself
			// through getLoadedPlaylist.
			Podcast20409_PlaylistManager.loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents behind the running one, so a cancel is caught here on the
		// main thread while the worker is still busy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels any pending or running work.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
