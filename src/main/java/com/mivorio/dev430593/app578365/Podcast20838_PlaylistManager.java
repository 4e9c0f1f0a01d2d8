/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent sends LOAD to loadPlaylist and
 * SAVE to savePlaylist, and builds an expanded playlist in place for EXPAND. Each stage records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static status helpers
 * can read it from any ContextWrapper. The static currentPlaylist links the paths: a successful
 * load or expand replaces it, EXPAND builds from it and SAVE writes it out. A CANCEL intent takes
 * effect in onStartCommand on the main thread, by flagging the service and cancelling the live
 * loader or expander.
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

public class Podcast20838_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.";

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private SharedPreferences file that keeps the last status under
     * STATUS_PREFS_STATUS_KEY, stored as the enum constant's name.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager";
	private static final String STATUS_PREFS_STATUS_KEY = "STATUS";

	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives this service instance; it is set when a load or expand succeeds and
	 * read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save; savePlaylist replaces a loading loader with a
	 * saving one, which onDestroy tells apart only by status.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	@SuppressWarnings("unused")
	public Podcast20838_PlaylistManager() {
		super("Podcast20838_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while the status is SAVING, so destroying
		// the service does not mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise parses the stored enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			ctx.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);

		if (sp != null) {
			String statusStr =
				sp.contains(STATUS_PREFS_STATUS_KEY) ? sp.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()) : null;
			status = statusStr != null ? PlaylistStatus.valueOf(statusStr) : status;
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, ctx, Podcast20838_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				// An empty or missing filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because a CANCEL can arrive while loading runs;
				// loadPlaylist returns null on cancellation and leaves the status at LOADING, so
				// this sets CANCELLED_LOADING instead.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
					return;
				}

				// Reached when the file was stale, missing or unreadable; the receiver gets the
				// status loadPlaylist set, such as STALE or NOT_FOUND.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so this request works on one playlist even if the static
				// is replaced meanwhile.
				final Playlist curPlaylist = currentPlaylist;
				if (curPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String curPlaylistId = curPlaylist.id;

				// Each id defaults to 0; all four must name string arrays, because getStringArray
				// throws Resources.NotFoundException for an id it cannot find.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename with the flag set still reaches savePlaylist, which then reports
				// ERROR_SAVING; an empty one turns saving off.
				boolean saveAfterExpanding =
					!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A CANCEL handled earlier in this service instance stops the expansion before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylist.id);
					return;
				} else {
					if (curPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while tracks are added or built.
							expander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.name);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// carry over the properties of the current playlist
								expander.description = curPlaylist.description;
								expander.imageUrl = curPlaylist.imageUrl;
								expander.author = curPlaylist.author;
								expander.link = curPlaylist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancellation during addTracks or build wins even when a playlist came back.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // The listener gets the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast playlist expanded first
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Then save playlist if necessary
					if (saveAfterExpanding) {
						// Saves the expanded playlist passed in; status then moves from EXPANDED
						// to SAVING and on to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when resources were unavailable or build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, curPlaylistId);
				}

            } else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static holds; with nothing loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// Nothing to do; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent works through earlier
	 * ones on the worker, so this is where a CANCEL can reach a running load or expansion; the
	 * cancel intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels again anything still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the saved copy is fresh; stale, missing or failed loads return
	 * null with status set to the reason, while a cancelled load returns null and leaves the
	 * status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the file's age is not inflated by the time the load
				// itself takes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: maxAge 86,400,000 and a timestamp 7,200,000 ms before now give age
				// 7,200,000, so FRESH; a timestamp after now gives a negative age, which is STALE
				// unless maxAge is 0 or less.
				final long age = now - loader.timestamp;
				if (maxAgeMilliseconds <= 0 ||
					(age >= 0 && age <= maxAgeMilliseconds)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    // Only fresh loads reach AudioService; currentPlaylist is set later by
                    // broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
					setStatus(PlaylistStatus.STALE);
                }
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN means no exception occurred, so the status set above stands.
			if (newStatus != PlaylistStatus.UNKNOWN) {
				setStatus(newStatus);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Overwrites the loader field, so after this onStartCommand and onDestroy see the saving
		// loader instead of any earlier loading one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
		}
	}

	/**
	 * The field feeds this instance's broadcasts; the preference feeds getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREFS_STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sp =
			getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				// commit blocks the worker thread until the write finishes and returns whether it
				// worked; that result is ignored.
				ed.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver calling getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * The status extra is whatever setStatus last stored, so callers set the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
