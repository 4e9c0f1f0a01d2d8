/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and records a status both in a volatile field and in
 * shared preferences, where the static readStatus helpers let other components query it. A
 * successful load or expand stores its result in the static currentPlaylist, which expand and save
 * then read, so a load or setCurrentPlaylist must come before them. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the volatile loader and expander that the worker
 * checks after each step.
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

public class Podcast20744_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent uses them on the worker thread; savePlaylist also reuses loader for
	 * writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel request and never cleared in this class, so it affects every later load
	 * or expand handled by the same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance, which ends once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Podcast20744_PlaylistManager() {
		super(LOG_TAG);
	}

	private static final String PACKAGE_PREFIX = "com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.";

	private static final String LOG_TAG = "Podcast20744_PlaylistManager";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	/**
	 * These extra keys are shared by the request intents and by the broadcasts this service sends
	 * back.
	 */
	private static final String EXTRA_PRFIX = "com.mivorio.dev430593.app578365.PlaylistManager.";

	private static final String EXTRA_STATUS = EXTRA_PRFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PRFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PRFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PRFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PRFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PRFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; putStatus writes enum names, but valueOf
	 * throws IllegalArgumentException if a stored name no longer matches a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read preferences on every call, so they see the last status committed by any
	 * instance, not this object's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}

	/**
	 * Passing 0 makes loadPlaylist skip the age check, whereas an intent without this extra gets
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast20744_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcaster, which is ready here before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left running while status is SAVING because savePlaylist stores its save
	 * object in the same field; a pending or running expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread, so a cancel reaches the worker's loader and expander while the
	 * worker is busy; super still queues the cancel intent, which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the extra is
				// absent.
				long loadMaxAgeMilis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null filename sends the error without a filename extra, since broadcastError
				// skips null values; an empty one is included as "".
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, loadMaxAgeMilis);
				// Checked after loading, so a playlist already read and marked FRESH is still
				// dropped, and its status overwritten, if a cancel arrived in the meantime.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if(playlist == null)
						;
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist see the new
						// playlist; the status stays as loadPlaylist left it.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else {
					// The status extra tells receivers why nothing loaded, usually STALE,
					// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist srcPlaylist = getCurrentPlaylist();
				if (srcPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = srcPlaylist.id;
				// Missing resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four.
				int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist is still
				// called and then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// Cancellation before building skips the work and ends the request with one
				// error broadcast.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				else if (srcPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before building so a cancel from the main thread can
						// reach the builder mid-build.
						expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(resIdFiles);
							String[] titles = res.getStringArray(resIdTitles);
							String[] descriptions = res.getStringArray(resIdDescriptions);
							String[] types = res.getStringArray(resIdTrackTypes);
							expander.title = srcPlaylist.title;
							expander.author = srcPlaylist.author;
							expander.description = srcPlaylist.description;
							expander.imageUrl = srcPlaylist.imageUrl;
							playlist = expander
								.addTracks(files, titles, descriptions, types)
								.build();
						}
					}
				}
				// A cancel during building discards any result and reports CANCELLED_EXPANDING
				// with the source playlist's id.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if(playlist == null)
						;
					else {
						// Order matters: status becomes EXPANDED, AudioService is told, the
						// current playlist is replaced and announced, and only then does the
						// optional save move status on to SAVING and then SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						// Receives the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						return;
					}
					// Reached when building returned no playlist.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING
				// instead of saving.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * saving records whether a save was attempted and completed, and an IOException clears it, so
	 * the failure path below sends one error broadcast. For example, an empty filename skips the
	 * block, leaving saving false and broadcasting ERROR_SAVING with filename "". Exceptions other
	 * than IOException propagate to the caller.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saving = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			saving = true;
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					saving = false;
				}
			}
		}
		if (playlist == null || !saving) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reads the status field, so callers must call updateStatus first for the extra to name the
	 * current failure.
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
	 * Returns the loaded playlist, or null if it could not be read or is
	 * older than loadMaxAgeMilis (a non-positive age disables the check).
	 *
	 * @param filename
	 * @param loadMaxAgeMilis
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long loadMaxAgeMilis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so time spent reading does not add to the age. With a
				// one-day limit, a timestamp 90,000,000 ms old gives a loadAge above 86,400,000
				// and STALE; a timestamp in the future gives a negative age and is also STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that has not failed changes no status and returns null; the
				// cancel check in onHandleIntent then reports it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadAge = now - loader.timestamp;
					if (loadMaxAgeMilis <= 0 || (loadAge >= 0 && loadAge <= loadMaxAgeMilis)) {
						// FRESH is written and AudioService notified here, before the cancel check
						// in onHandleIntent can still discard the result.
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field feeds this instance's broadcasts, and the preference lets readStatus answer
	 * elsewhere; commit writes it synchronously before returning.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
}
