/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * keeps the status in a volatile field and also stores its name in shared preferences, so static
 * checks such as isExpanding can read it from any ContextWrapper. A loaded or expanded playlist is
 * kept in a static field; expanding needs an earlier load because it rebuilds that playlist from
 * string-array resources, and saving writes whatever that field holds. Cancel intents are acted on
 * in onStartCommand and set flags that the worker checks after loading or expanding.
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

public class Podcast23637_PlaylistManager extends IntentService {
	static final String BROADCAST_ACTION_PREFIX="com.mivorio.dev430593.app578365.Podcast23637.PlaylistManager";
	static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager";
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".broadcast.ERROR";
	static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + ".action.CANCEL";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/**
	 * The preferences file reuses the broadcast prefix as its name; putStatus and readStatus must
	 * open the same file for the static status checks to see what the worker wrote.
	 */
	static final String PREFS_NAME = BROADCAST_ACTION_PREFIX;
	static final String STATUS = "STATUS";
	/**
	 * Static so the playlist outlives this service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	static private Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread, and cancel writes must be visible to the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	public Podcast23637_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super(Podcast23637_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit intent for this service; loadPlaylist only checks age when the max age is
	 * above zero, so the 0 passed here always skips the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast23637_PlaylistManager.ACTION_LOAD, null, context, Podcast23637_PlaylistManager.class);
		intent.putExtra(Podcast23637_PlaylistManager.EXTRA_FILENAME, filename);
		// No max age (don't check, just load file regardless of age).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null unless the file was read and judged fresh, setting STALE, FRESH, ERROR_LOADING
	 * or NOT_FOUND along the way; a cancelled load that did not fail sets no status here and
	 * leaves the caller to detect the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load. Example: a max age of 86400000 ms and a timestamp
				// 90000000 ms before now give a lapse above the max, so the status is STALE and
				// null is returned.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long lastupdateLapseTime = now - playlistLoader.timestamp;
					// Disallowing negative time.
					if (maxAgeMillis > 0 && ((lastupdateLapseTime < 0) || (lastupdateLapseTime > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Gives UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Podcast23637_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(Podcast23637_PlaylistManager.STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(Podcast23637_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Prefix that completes the broadcast actions of this service.
	 * @return action prefix for complete broadcast action.
	 */
	public static String getActionPrefix() {
		// Adding a suffix such as "broadcast.ERROR" to this value gives ACTION_ERROR exactly.
		return BROADCAST_ACTION_PREFIX + ".";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	/**
	 * Sets the loaded playlist of this manager.
	 * @param playlist the Playlist to set as loaded.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING, without passing
	 * through SAVING. On success the method returns early after the saved broadcast; an
	 * IOException falls through to the error path below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value; setStatus is only reached from worker-thread code.
				editor.commit();
			}
		}
		
	}

	/**
	 * Carries the current status name, so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING, so a loader used for
		// saving is left untouched while a save is in progress.
		if (status != PlaylistStatus.SAVING
				&& null != playlistLoader
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander
				&& (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are read, so isLoadingOrExpanding is true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default of 86400000 ms (24 hours) applies;
				// createLoadIntent always sends 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel can come from the cancelled flag, from a loader marked cancelled
					// by onStartCommand or onDestroy, or from a cancelled expander.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
						// A null playlist here means stale, not found or a load error, and the
						// NOT_LOADED broadcast carries the status so receivers can tell these
						// apart.
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(ACTION_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getLoadedPlaylist get the new playlist.
								setLoadedPlaylist(playlist);
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a loaded playlist there is nothing to expand, so the error broadcast
				// carries neither filename nor id.
				Playlist loadedPlaylist = Podcast23637_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Playlist playlist = null;
					String loadedPlaylistId = loadedPlaylist.id;
					// Each extra names a string-array resource; all four are read below and passed
					// together to addTracks.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename passes this check
					// and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is created with only the id and name, so the other
							// metadata is copied below to keep it on the expanded playlist.
							playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								String[] mediaUrls = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = loadedPlaylist.description;
								builder.imageUrl = loadedPlaylist.imageUrl;
								builder.author = loadedPlaylist.author;
								builder.link = loadedPlaylist.link;
								playlist = builder.addTracks(
										mediaUrls, 
										titles, 
										descriptions, 
										trackTypes
									).build(); 
							}
						}
					}
					// Catches an expander cancelled by onStartCommand or onDestroy while the build
					// was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the static playlist, so a later SAVE writes the expanded
							// version.
							setLoadedPlaylist(playlist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// Runs after the expanded broadcast, moving the status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or overwrites it with
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Podcast23637_PlaylistManager.getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
