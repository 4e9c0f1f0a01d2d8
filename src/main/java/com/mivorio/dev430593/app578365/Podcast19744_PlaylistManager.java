/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can check
 * progress from other components. Loaded and expanded playlists become the static currentPlaylist
 * and are passed to AudioService. EXPAND and SAVE work from that current playlist, so a playlist
 * must be loaded or set first. CANCEL is handled on the main thread in onStartCommand, so it can
 * flag a loader or expander while onHandleIntent is still running.
 */
package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19744_PlaylistManager extends android.app.IntentService {
    /**
     * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by load and save: each replaces it, and onStartCommand and onDestroy may flag it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so later LOAD or EXPAND work in the same
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; EXPAND and SAVE read it, and the loaded and
     * expanded broadcasts assign it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate; every broadcast helper relies on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast19744_PlaylistManager() {
        super("Podcast19744_PlaylistManager");
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process the cancel event here, rather than in onHandleIntent, because we want to
        // be able to cancel expanding or loading while that's happening.
        if (intent != null) {
            final String action = intent.getAction();
            if (com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued by the superclass and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so a save in progress is not cut short; an
        // expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // passes 0 instead, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is reported only when neither the service flag, the loader nor
                    // the expander was cancelled; otherwise the status becomes CANCELLED_LOADING
                    // even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                        else {
                            // A null playlist here means stale, not found or failed, and the
                            // status name sent with the broadcast tells receivers which.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename is an error without any attempt to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String currentPlaylistId = current.id;
                    Playlist playlist = null;
                    // Each resource ID defaults to 0 when its extra is absent, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and name; the remaining metadata is copied
                            // from the current playlist below.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = current.title;
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                // The four arrays are passed as parallel lists of file, title,
                                // description and track type.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a playlist that was built anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passed the newly built playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                            broadcastPlaylistExpanded(playlist);
                        // Saving runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file is fresh; every other outcome returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // If the file is too old then set the status and return null.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * Success returns early after the SAVED broadcast; invalid arguments or an IOException fall
     * through to ERROR_SAVING. Because the status is SAVING while this loader runs, onDestroy does
     * not cancel it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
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
     * Besides broadcasting, this makes the loaded playlist current; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always carries the status name; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the field first, then persists the status so that getStatus in other components sees
     * the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void saveStatusPref(final String prefName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, which is acceptable here because callers run on the
                // worker thread.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.ACTION_LOAD, null, context, com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.class);
        intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);       // 0 means no max age
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.STATUS_PREF))
            status = PlaylistStatus.valueOf(prefs.getString(com.mivorio.dev430593.app578365.Podcast19744_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Actions and broadcasts share this prefix; extras use EXTRA_PREFIX, which is a different
     * string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev430593.app578365.Podcast19744.PlaylistManager";

    // Actions

    private static final String ACTION_LOAD                                 = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND                               = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                                 = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL                               = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts

    // Some things broadcast intents to indicate progress:
    public static final String BROADCAST_PLAYLIST_LOADED                    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED                = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED                     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED                  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR                              = ACTION_PREFIX + "broadcast.ERROR";

    // Extras

    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app578365.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME                               = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID                          = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                         = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID                   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID                    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING                  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID                            = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS                                 = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS                      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // A SharedPreferences key.
    private static final String STATUS_PREF                                 = "STATUS";
}
