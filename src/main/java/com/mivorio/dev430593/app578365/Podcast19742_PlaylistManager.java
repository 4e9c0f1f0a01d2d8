/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus in the status field and in private SharedPreferences, so other components can
 * poll it through the static getStatus helpers. Results go out as local broadcasts carrying the
 * filename, playlist id or status. A successful LOAD or EXPAND stores its playlist in the static
 * currentPlaylist, which SAVE and EXPAND then read, so those two need a prior load or a
 * setCurrentPlaylist call.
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

public class Podcast19742_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller; LOAD and EXPAND replace it only on success, and SAVE and EXPAND use
	 * it rather than any playlist sent in the intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * mirrors the value persisted under STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND handled
	 * by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest loader, whether it was made for loading or for saving, so onStartCommand
	 * and onDestroy can cancel whichever is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public static final String PACKAGE_PREFIX = "com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast19742.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.extra.";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Podcast19742_PlaylistManager() {
		super(Podcast19742_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19742_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Updates memory and preferences together so getStatus, called from other components, sees the
	 * same value; commit writes synchronously, so the value is stored before the next step runs.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell a cancellation such as CANCELLED_LOADING from a failure
	 * such as ERROR_LOADING; the filename and id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name is turned back into the enum with
	 * valueOf, which throws if the name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return ((sp != null) && sp.contains(STATUS))
			? PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()))
			: PlaylistStatus.UNKNOWN;		
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If saving, let it complete. Otherwise stop loading
		if (status != PlaylistStatus.SAVING
			&& (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Stop expanding
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status starts as LOADING, and loadPlaylist may then replace it with FRESH,
			// STALE, NOT_FOUND or ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Maximum age in milliseconds, one day by default
				final long maxAgeInMilliSecs = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMilliSecs);
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after the load returns, because a CANCEL can arrive on the main thread
				// while loadPlaylist runs; a playlist just read is then dropped and
				// currentPlaylist stays unchanged.
				if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
					
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {					
					if (playlist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}					
				}
				else {
					// The status extra carries the reason loadPlaylist recorded, e.g. STALE for
					// data older than the max age or NOT_FOUND for a missing file.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist reports its own success or error.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get existing Playlist
				final Playlist playlist = currentPlaylist;
				// Without a current playlist the request fails with ERROR_EXPANDING, and the
				// broadcast carries no id.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				
				// String-array resource ids supplying the files, titles, descriptions and types of
				// the tracks to add.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a missing one leaves the flag as requested,
				// and savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean saveAfterExpanding
					= (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					// Get resources for playlist
					final Resources res = getResources();
					if (res != null) {
						// Expand the playlist
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] desc = res.getStringArray(descResId);
							final String[] types = res.getStringArray(typesResId);
														
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							
							newPlaylist = expander
								.addTracks(files, titles, desc, types)
								.build();
						}
					}
				}

				// Checked after build because onStartCommand or onDestroy can cancel the builder
				// from the main thread while tracks are added; a cancelled expansion is never
				// published, even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					// On success the order is: AudioService first, then the currentPlaylist swap
					// and EXPANDED broadcast, then the optional save. A failed save therefore
					// leaves the expansion in place.
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here, and currentPlaylist is replaced with
					// newPlaylist below.
					AudioService.onPlaylistExpanded(newPlaylist);

					// newPlaylist was successfully created
					if (newPlaylist != null) {
						// Broadcast about the newly expanded Playlist
						final Intent expandIntent = new Intent();
						expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;

						expandIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandIntent);
					}
					
					// Save new Playlist, if requested
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * IntentService hands intents to its worker one at a time, so a CANCEL handled only in
	 * onHandleIntent would wait behind the very job it should stop. Handling it here, as the
	 * intent arrives, reaches the running loader or builder at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling from starting a new Intent
		if (intent != null) {
			final String action = intent.getAction();		
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled flag
				cancelled = true;
				
				// Cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Stop expanding
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * error starts true and is cleared only after save returns without an IOException, so a null
	 * playlist, a null or empty filename or an IOException all end in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		boolean error = true;
		if ((playlistToSave == null)
			|| (filename == null) || "".equals(filename)) {
			
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared loader field so a CANCEL can reach it; onDestroy leaves it
			// alone while status is SAVING so the save can finish.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				// SAVED is recorded before the broadcast so receivers that call getStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				error = false;
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is no older than
	 * maxAgeInMilliSecs; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
	
		try {
			// Taken before loading, so time spent loading is not counted in the data's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load that has not failed skips both branches and leaves status LOADING
			// for onHandleIntent's cancel check.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// diff is the data's age. With the default limit of 86400000 ms, data saved two
				// hours earlier gives a diff of 7200000 and is FRESH; a timestamp in the future
				// gives a negative diff and is STALE.
				final long diff = now - loader.timestamp;			
				// Any age is accepted if maxAgeInMilliSecs is not positive, otherwise only within range
				if ((maxAgeInMilliSecs <= 0) || ((diff >= 0) && (diff <= maxAgeInMilliSecs))) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the fresh playlist here, before onHandleIntent's
					// cancel check and broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException, so a missing file is
			// reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Lets other components read or replace the playlist that SAVE and EXPAND work on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
}
