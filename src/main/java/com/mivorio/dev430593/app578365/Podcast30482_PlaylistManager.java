/*
 * Runs playlist load, expand and save requests as an IntentService. onHandleIntent dispatches on
 * the action, handling one intent at a time on a worker thread. CANCEL is caught earlier in
 * onStartCommand on the main thread, so it can flag work that is already running. LOAD reads a
 * file through a PlaylistLoader into the static currentPlaylist. EXPAND builds a new playlist from
 * that one plus string-array resources and can save it, and SAVE writes currentPlaylist to a file.
 * Each state change goes through setStatus, which also persists it for the static status helpers,
 * and results go out as local broadcasts.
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

public class Podcast30482_PlaylistManager extends IntentService {
	public Podcast30482_PlaylistManager() {
		super("Podcast30482_PlaylistManager");
	}

	/**
	 * In-memory copy of the last status set. It is volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance. LOAD sets it, EXPAND reads and replaces it,
	 * and SAVE reads it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by CANCEL on the main thread and read by the worker. As an instance field it only lasts
	 * as long as this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Held in fields so that onStartCommand and onDestroy can reach whichever loader or builder is
	 * currently working.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Returns null for stale, failed, missing or cancelled loads, and records the reason in
	 * status. The caller tells these cases apart through status and the cancellation flags.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading starts, so the age is measured against the moment the
				// request began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader sets no status here and yields null. onHandleIntent then
				// reports CANCELLED_LOADING from the loader's own flag.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with the default max age of 86400000, a file stamped 172800000 ms
					// before now gives an age greater than the max, so the result is STALE. A max
					// age of 0 skips the check entirely.
					long age = now - playlistLoader.timestamp;
					// a positive max age rejects files that are too old or dated in the future
					if (max_age_millisecs > 0
							&& (age < 0 || age > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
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
	 * A null or empty filename, or a null playlist, fails before any loader is built. Success ends
	 * at SAVED with a PLAYLIST_SAVED broadcast, and an IOException falls through to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field; onDestroy leaves it uncancelled while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus in any other component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatusPref(
				"STATUS",
				status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
				final long max_age_millisecs = intent
						.getLongExtra(
								"com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Any one of three flags counts as a cancel: the CANCEL flag, the loader's state,
				// or a builder left cancelled by an earlier EXPAND in this instance.
				if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist!=null) {
						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
											filename);
							broadcastIntent
									.putExtra(
											"com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status name (for example STALE, NOT_FOUND or ERROR_LOADING) tells
						// receivers why nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
								"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// Stays null when there is no current playlist, so that error broadcast carries
				// neither filename nor id.
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four extras name string-array resources that are handed together to
					// addTracks.
					int fileRef = intent.getIntExtra(
							"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRef = intent.getIntExtra(
							"com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionRef = intent
							.getIntExtra(
									"com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int typeRef = intent
							.getIntExtra(
									"com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveToFile = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res!=null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(fileRef);
								String[] titles = res.getStringArray(titleRef);
								String[] descriptions = res
										.getStringArray(descriptionRef);
								String[] trackTypes = res
										.getStringArray(typeRef);
								// The builder only receives id and name, so the remaining metadata
								// is copied from the current playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// onStartCommand can cancel the builder from the main thread while it is
					// building, so this is checked before the result is used.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveToFile) {
							// savePlaylist sets status again, so an expand followed by a save ends
							// at SAVED rather than EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing, cancelling is handled by onStartCommand()
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcast helpers always find a
		// manager here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(
				"com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences!=null) {
			if (preferences.contains("STATUS")) {
				// valueOf needs the stored text to match a constant name exactly; setStatus only
				// ever writes name() values.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus even after the
	 * service instance is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is in progress. The builder is cancelled
		// whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && playlistLoader!=null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander!=null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Matches the action and broadcast names used here, but not the extra keys, which lack the
	 * Podcast30482 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.";
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always included. FILENAME is added only on the load and save paths, PLAYLIST_ID
	 * only on the expand path, and each only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS",
				status.name());
		if (filename!=null) {
			broadcastIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId!=null) {
			broadcastIntent
				.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches running work
	 * immediately instead of waiting behind it. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			if ("com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader!=null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends a max age of 0, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app578365.Podcast30482.PlaylistManager.action.LOAD", null, context,
				Podcast30482_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Lets callers supply a playlist for EXPAND or SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
