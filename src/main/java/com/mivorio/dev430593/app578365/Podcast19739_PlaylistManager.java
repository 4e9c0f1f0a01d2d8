/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, SAVE writes the loaded playlist to a file, and
 * CANCEL stops work in progress. Intents are handled one at a time in onHandleIntent, while
 * onStartCommand runs on the main thread and sets the cancel flags before the queued CANCEL
 * reaches the worker. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can read progress through readStatus and the isLoading,
 * isSaving and isExpanding helpers. Results go out as local broadcasts, and the current playlist
 * is kept in a static field that EXPAND and SAVE read, so a successful load must come first for
 * either to have anything to work on.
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

public class Podcast19739_PlaylistManager extends IntentService {

	/**
	 * Used for the action and broadcast names, and, without its trailing dot, as the
	 * SharedPreferences file name shared by readStatus and putStatus.
	 */
	private static final String PREFIX = "com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.";
	/**
	 * Extra keys use this separate prefix, so senders and receivers must build keys from these
	 * constants rather than from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR =  PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives one service instance for as long as the process lives; a successful
	 * LOAD or EXPAND replaces it, as does setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never cleared, so it holds for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Podcast19739_PlaylistManager() {
		super("Podcast19739_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19739_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; every other outcome returns null and
	 * leaves the reason in status for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		try {
			// Taken before load, so the file's age is measured from when this call began.
			long time = System.currentTimeMillis();

			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// On cancel the status stays LOADING; onHandleIntent detects the cancel through
				// loader.isCancelled and records CANCELLED_LOADING.
				return playlist;
			}

			// a positive max age rejects files saved too long ago (or in the future)
			long elapsed = time - loader.timestamp;
			// Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
			// before time is STALE, and one stamped after time gives a negative elapsed and is
			// STALE too.
			if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent stores it and sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
			
		} catch (FileNotFoundException fnfe) {
			ps = PlaylistStatus.NOT_FOUND;
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			ps = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(ps);

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; this works from any component because
	 * the status lives in SharedPreferences, not in the service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during save all end at
	 * ERROR_SAVING with an error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				sendSavedBroadcast(filename);
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		sendErrorBroadcast(filename, null);
	}

	/**
	 * sendErrorBroadcast reads the status field, so callers set the status before sending an
	 * error.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		putStatus(STATUS_KEY, ps);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both report busy during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is left to finish when the service is destroyed; only a load in
		// progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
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
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
				
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from either the flag or the loader's state takes priority, so a null
				// result after a cancel is reported as CANCELLED_LOADING rather than NOT_LOADED.
				if (!cancelled &&  (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(resultIntent);
							
						}
					} else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist: NOT_FOUND, STALE or
						// ERROR_LOADING.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(resultIntent);
						
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}

			}

			return;
		}
			
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on the playlist from a previous LOAD; with none it goes straight to
			// ERROR_EXPANDING.
			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				boolean saveAfterExpanding;
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;

				String filename;

				// A missing resource-id extra yields 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off here; a null filename passes this test and
				// is turned down later by savePlaylist with ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;

				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder takes id and name from the loaded playlist, and the lines
						// below copy author, image URL, description and category so the expanded
						// playlist keeps them.
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);
						if (expander != null) {

							String[] fileNames;
							String[] fileTitles;
							String[] descriptions;
							String[] trackTypes;

							fileNames = res.getStringArray(filesResId);
							fileTitles = res.getStringArray(titlesResId);
							descriptions = res
									.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							Playlist.PlaylistBuilder builder = expander;
							builder.author = playlist.author;
							builder.imageUrl = playlist.imageUrl;
							builder.description = playlist.description;
							builder.category = playlist.category;
							expandedPlaylist = builder.addTracks(
									fileNames, fileTitles, descriptions,
									trackTypes).build();
						}
					}
				}

				// A cancel during building wins over any result, so nothing is stored or
				// broadcast.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the expanded playlist with the added tracks.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = expandedPlaylist;

						resultIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);

						broadcastManager.sendBroadcast(resultIntent);
					}

					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, moving the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A missing filename extra gives null, which savePlaylist reports as ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// All cancel work was already done in onStartCommand on the main thread; nothing is
			// left for the worker.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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


}
