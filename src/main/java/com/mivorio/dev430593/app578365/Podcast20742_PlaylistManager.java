/*
 * Runs playlist work on a background worker thread, one request at a time: it loads a playlist
 * from a file, expands the current playlist with tracks from resource arrays, or saves it to a
 * file. onHandleIntent picks a branch from the intent action; loading and saving go through a
 * PlaylistLoader, and expansion goes through a PlaylistBuilder. Each stage is stored in
 * SharedPreferences through setStatus, and each outcome goes out as a local broadcast. The static
 * currentPlaylist links the steps: load and expand replace it, while expand and save read it, so
 * it must be set by a load or by setCurrentPlaylist first. A cancel request is handled on the main
 * thread in onStartCommand, which is why the fields shared with the worker thread are volatile.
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

public class Podcast20742_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the stage that setStatus also writes to preferences; broadcastError reads
	 * it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recent loader or builder, kept so that onStartCommand and onDestroy can cancel it
	 * from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by an ACTION_CANCEL request and never cleared in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance. A successful load or expand replaces it,
	 * and setCurrentPlaylist can also set it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Shared prefix for both request actions and broadcast actions; getActionPrefix exposes it to
	 * callers.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev430593.app578365.Podcast20742.PlaylistManager.";
	static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast20742.PlaylistManager";
	private static final String STATUS = "STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These broadcasts are sent through LocalBroadcastManager, so only receivers inside this app
	 * process get them.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BASE
			+ "broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = ACTION_BASE
			+ "broadcast.ERROR";
	static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
	/**
	 * Assigned in onCreate, so every broadcast depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast20742_PlaylistManager() {
		super(Podcast20742_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit intent aimed at this service. Without the max-age extra, onHandleIntent
	 * would fall back to its 24-hour default.
	 */
	static Intent buildLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(Podcast20742_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
				context, Podcast20742_PlaylistManager.class);
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check when loading
		intent.putExtra(Podcast20742_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves STALE, NOT_FOUND or ERROR_LOADING in status. A cancelled load leaves status
	 * unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxage) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: maxage 86400000 and a timestamp 3600000 ms before now give age
					// 3600000, which is in range, so the result is FRESH. A timestamp in the
					// future gives a negative age, which counts as stale unless maxage is 0 or
					// less.
					if ((maxage <= 0) || ((age >= 0) && (age <= maxage))) {
						result = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						AudioService.onPlaylistLoaded(result);
					} else {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				} else if (!loader.isCancelled()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			} catch (final FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is always written with
	 * name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(Podcast20742_PlaylistManager.STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(Podcast20742_PlaylistManager.STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Lets callers supply the playlist that later expand and save requests will use, without
	 * loading it first.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. The success path returns early after
	 * sending the saved broadcast; null input and IOException both fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			status = PlaylistStatus.SAVING;
			setStatus(status);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					broadcastSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	/**
	 * Writes both the field and preferences, so the static is helpers in other components see the
	 * same stage.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		this.status = aStatus;
		saveStatus(STATUS, aStatus);
	}

	private void broadcastSaved(final String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus theStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, theStatus.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the current field, so callers set status before calling this.
	 * Filename and id extras are left out when they are null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they report the last value
	 * written even when no service instance is alive.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while status is SAVING. A running or pending builder is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(status);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, which applies when the caller passes no max age.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage);
                    // Cancellation is checked from three sources: the service flag, the loader,
                    // and any builder left over from an earlier expand in this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
					// A missing or empty filename fails here without any attempt to load.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				final Playlist playlist1 = currentPlaylist;
				if (playlist1 != null) {
					final String id = playlist1.id;
					// A missing extra defaults to resource id 0, and getStringArray throws
					// Resources.NotFoundException for that id, so callers must pass all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename1 = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, and "".equals(null) is false, so
					// save-after-expanding can still be true; savePlaylist then ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename1) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlist1.id);
						return;
					} else if (playlist1 != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id and folder, so the
							// expanded playlist replaces the original under the same id.
							expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.folder);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String descriptionsArray[] = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources
										.getStringArray(trackTypesResId);
								// carry the playlist-level values over to the builder
								expander.title = playlist1.title;
								expander.author = playlist1.author;
								expander.description = playlist1.description;
								expander.imageUrl = playlist1.imageUrl;
								expandedPlaylist = expander.addTracks(
										filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					// The builder can be cancelled from the main thread while it builds, so its
					// flag is checked only after build returns.
					if ((expander != null) && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							status = PlaylistStatus.EXPANDED;
							setStatus(status);
							// AudioService is told about the new playlist before currentPlaylist
							// is replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after the expanded broadcast, so status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename1);
							}
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, id);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				// A null current playlist ends in ERROR_SAVING inside savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// that is still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
