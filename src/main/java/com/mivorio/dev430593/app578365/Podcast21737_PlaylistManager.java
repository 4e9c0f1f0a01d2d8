/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader and may reject it as too old. An expand rebuilds the current playlist
 * with tracks from four string-array resources through Playlist.PlaylistBuilder, and a save writes
 * a playlist to a named file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static helpers can query progress from any ContextWrapper. The loaded
 * or expanded playlist sits in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come first; cancel requests bypass the queue and flag the running loader
 * and builder.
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

public class Podcast21737_PlaylistManager extends IntentService {

    /**
     * Recreated for every load and save, and kept in a field so that onStartCommand and onDestroy
     * can mark in-flight work as cancelled from another thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Static, so the playlist outlives any one service instance; it is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; broadcasts read it for EXTRA_STATUS, while other
     * components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by each expand request; volatile so that a cancel arriving on the main thread reaches
     * the builder running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel in onStartCommand and never cleared, so it holds for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    public Podcast21737_PlaylistManager() {
        super("Podcast21737_PlaylistManager");
    }

    public static final String ACTION_LOAD = "com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All outcome broadcasts go through LocalBroadcastManager, so only receivers in this app
     * process get these actions.
     */
    public static final String BROADCAST_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_NOT_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR_ACTION = getPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app578365.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which the status name is stored in the preferences file that getStatus and
     * saveStatus share.
     */
    private static final String STATUS = "STATUS";

    public static String getPrefix() {
        return "com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so callers without a service instance can
     * see progress; returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager", Context.MODE_PRIVATE);

        if (null != sharedPreferences && sharedPreferences.contains(STATUS)) {
            String status = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * Each predicate below reads getStatus once and compares the result with one or two states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaved(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVED);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a playlist loaded through this
     * intent is never reported STALE; the 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast21737_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file or
     * finds a playlist that is too old; each of these outcomes except cancellation leaves a
     * matching status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {
            try {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age of the stored playlist: now 10000 and timestamp 4000 give 6000 ms, and
                    // with maxAgeMillis 5000 the check below marks it STALE and returns null.
                    long ageThresholdMillis = now - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale; a
                    // maxAgeMillis of zero or less skips the check.
                    if (maxAgeMillis > 0 && (ageThresholdMillis < 0 || ageThresholdMillis > maxAgeMillis)) {
                        // The stored playlist is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is saved before AudioService hears of the playlist;
                        // currentPlaylist itself is set later by onHandleIntent.
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Sends the status field as it stands, so callers set the status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the status into the Intent
        broadcastIntent.putExtra(EXTRA_STATUS, status.name() );

        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and the persisted copy together so broadcast extras and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus as soon as this
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager", MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (null != sharedPreferencesEditor) {
                sharedPreferencesEditor.putString(key, value.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel takes effect while other work is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, since onHandleIntent only runs after the current work is done
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker polls these flags: onHandleIntent checks cancelled, and the loader
                // and builder check their own state.
                cancelled = true;

                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != playlistBuilder) {
                    playlistBuilder.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // builder or load.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued; onHandleIntent ignores
        // it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Stale time is 24 hours by default
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked before the result, because a cancelled load also returns null and
                    // would otherwise be reported as not loaded.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Playlist could not be loaded from local storage
                        Intent broadcastIntent = new Intent();

                        // Reached after STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // receivers which one.
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED_ACTION)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Puts the status into the Intent
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name() );
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename );

                        // Broadcasts the Intent
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Creates a new Intent containing a custom Intent action
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_LOADED_ACTION)
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcasts the Intent
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the static current playlist; when none is set, ERROR_EXPANDING is
                // broadcast with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (null != playlist) {
                    String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING extra; a null filename passes the
                    // empty-string test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request was dequeued ends the expand here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (null != resources) {
                            // The new builder keeps the current playlist's id and name, and its
                            // metadata is copied below, so only the track list changes.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (null != playlistBuilder) {
                                String [] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descs = resources.getStringArray(descsResId);
                                String [] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistBuilder.author = playlist.author;
                                playlistBuilder.link = playlist.link;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;

                                // If this yields null, ERROR_EXPANDING is reported below.
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building takes precedence over whatever build returned.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The expanded playlist is passed here, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Creates a new Intent containing a custom Intent action
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_EXPANDED_ACTION)
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Broadcasts the Intent
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves to SAVING
                        // and on to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do in onHandleIntent, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a loader built from it and broadcasts SAVED; a null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field, so onStartCommand can mark this save loader cancelled;
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (null != playlistLoader) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error reporting that every other path reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        // Creates a new Intent containing a custom Intent action
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_SAVED_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per instance; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only other loader work is cancelled here.
        if (status!= PlaylistStatus.SAVING) {
            if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled regardless of status whenever it is pending or running.
        if (null != playlistBuilder && (playlistBuilder.isPending() || playlistBuilder.isRunning()) ) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

}
