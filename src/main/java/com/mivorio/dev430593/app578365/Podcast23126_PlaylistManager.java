/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, so they can mark the
 * running job. Every step records its PlaylistStatus in the status field and in shared preferences
 * through setStatus, which lets the static isLoading and readStatus helpers answer from any
 * component. Results go out as local broadcasts. The static currentPlaylist passes the playlist
 * between steps: a successful load (or setCurrentPlaylist) sets it, expand reads and replaces it,
 * and save writes whatever it holds, so expand or save with nothing loaded ends in an error
 * status.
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
 * This service loads, expands, and saves playlists. It is cancellable, can be destroyed at any time
 * (its most recent state will have been saved to shared preferences).
 * It keeps track of the current playlist (that is, the one most recently loaded by it), and provides
 * a static method for other components to access that current playlist (but other components should
 * always also subscribe for the relevant broadcasts).
 *
 */
public class Podcast23126_PlaylistManager extends IntentService {
	/**
	 * Shared by all callers; set here only after a successful load or expand, or from outside by
	 * setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Last value given to setStatus; volatile because the worker thread writes it while onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread, and read by the worker after
     * loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the job in progress, also replaced by savePlaylist for writing; kept in a field so
     * the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the expand in progress, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them.
     */
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so they do not start
     * with getPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SHARED_PREFS_NAME = "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager";
    public static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    public Podcast23126_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Podcast23126_PlaylistManager");
    }

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * stored playlist is accepted however old; a LOAD intent without this extra gets the one-day
	 * default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast23126_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the stored playlist only when its timestamp is within maxAgeMillisecs, or null with
     * the reason left in status; a limit of 0 or less skips the check. Example: with limit
     * 86400000 and a file stamped two days earlier, age is 172800000, which is over the limit, so
     * status becomes STALE and null is returned. A cancelled loader leaves status at LOADING and
     * returns null, and the caller then sees the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age means the stored timestamp is later than now; it also counts
                    // as stale.
                    if (maxAgeMillisecs > 0 && (age < 0
                            || age > maxAgeMillisecs)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is not marked cancelled;
		// the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				// cancel loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expanding
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is
                // absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast, before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel wins: the service flag, the loader, or an expander left from an
                // earlier intent, even when a playlist was already read.
                boolean success = ! cancelled && (loader == null || ! loader.isCancelled())
                        && (expander == null || ! expander.isCancelled());
                if (!success) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of currentPlaylist, so a later setCurrentPlaylist does not
				// change the playlist used for this build.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playlistId = originalPlaylist.id;
				// Each id names a string array; the four arrays are passed together to addTracks,
				// and an absent extra gives 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty; a missing
                // filename passes this test, but savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = ! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the service flag is checked before building; a cancel during the build is
                // caught through the expander below.
                if (cancelled) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                                originalPlaylist.name);
                        if (expander != null) {
                            final String[] locations = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            // Playlist-level details come from the original, so the result keeps
                            // its author, image, description and category.
                            expander.author = originalPlaylist.author;
                            expander.imageUrl = originalPlaylist.imageUrl;
                            expander.description = originalPlaylist.description;
                            expander.category = originalPlaylist.category;
                            expandedPlaylist = expander.addTracks(locations, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
				// A cancelled build is reported as CANCELLED_EXPANDING even if build returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service and receivers of the broadcast both get the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in the same worker pass, so status goes EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
			} else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; with none, or with a missing or empty
                // filename, the result is ERROR_SAVING and an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here -- onStartCommand() has
				// already handled the cancel request
			}
		}
	}
	
	/**
	 * Writes the playlist through a new loader that wraps it, and finishes with SAVED and a SAVED
	 * broadcast or with ERROR_SAVING and an ERROR broadcast. The new loader replaces the one in
	 * the field, so a cancel or onDestroy that follows acts on it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        boolean success = (playlist != null && filename != null
                && ! "".equals(filename));
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            success = loader != null;
            if (success) {
                try {
                    loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences doneRecord = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (doneRecord != null) {
            SharedPreferences.Editor editor = doneRecord.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Counts EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so it shows the last step even after the service is destroyed; with
     * no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Carries the current status so receivers can tell which step failed; expand errors pass only
     * the playlist id, load and save errors only the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which also cancels an expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Common start of the ACTION_ and BROADCAST_ names.
     */
    public static String getPrefix() {
        return "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.";
    }
}
